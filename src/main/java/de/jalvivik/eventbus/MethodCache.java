package de.jalvivik.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * cached access to all event methods of a class
 * This provides a cache for event methods of an object's class, to avoid redundant reflection.
 * For event dispatch, an object's class and its super classes in the de.jalvivik. packages are considered. 
 */
final class MethodCache
{
	/**
	 * Subscriber methods are found by this exact name; renaming it breaks every subscriber.
	 */
	private static final String METHOD_NAME="onSpinEvent";
	// ignored method modifiers: Modifier.STATIC|Modifier.ABSTRACT|BRIDGE|SYNTHETIC: 0x8+0x400+0x40+0x1000
	private static final int IGNORED_MODIFIERS=Modifier.STATIC+Modifier.ABSTRACT+MethodCache.BRIDGE+MethodCache.SYNTHETIC;
	/**
	 * Also part of IGNORED_MODIFIERS; not used on its own.
	 */
	private static final int SYNTHETIC=0x1000; // compiler-introduced method (for nested classes)
	private static final int BRIDGE=0x40; // bridging method (for generic classes)
	
	// method cache by type name, access synchronized on object 
	private static final Map<String, List<EventMethod>> methodCache=new HashMap<>();
	
	// event method of a subscriber class and the event class it receives
	static class EventMethod
	{
		final Method method;
		final Class<?> eventClass; // class of the single event parameter
		EventMethod(Method method, Class<?> eventClass) {
			this.method=method;
			this.eventClass=eventClass;
		}
	}
	
	/**
	 * get all event methods of an object's class, including its super classes within the de.jalvivik. packages
	 * @param clazz class of the object to subscribe
	 * @return list of found event methods (possibly empty, if no method)
	 */
	List<EventMethod> getMethods(Class<?> clazz) {
		// get existing methods from cache
		String className=clazz.getName();
		// Lookup and store are locked separately, so two threads may both scan one class; the
		// later put wins with an equal list.
		List<EventMethod> eventMethods;
		synchronized(methodCache) {
			eventMethods=methodCache.get(className);
		}
		// if subscriber's methods already registered
		if( eventMethods!=null )
			return eventMethods;
		// determine set of event methods from class of subscriber
		eventMethods=new ArrayList<>();
		// set of event classes for which a method has already been added
		Set<String> eventClassNames=new HashSet<>();
		// for class and its de.jalvivik. super classes, add public, non-static onSpinEvent() methods
		for( Class<?> c=clazz; c!=null && c.getName().startsWith("de.jalvivik."); c=c.getSuperclass() ) {
			// getMethods() returns public methods including inherited ones, so superclasses add
			// entries already seen; the event-class set filters them.
			for( Method method : c.getMethods() ) {
				// skip if not interesting method
				if( !method.getName().equals(METHOD_NAME) ) continue;
				// skip if not public / ignored
				int methodModifiers=method.getModifiers();
				// Bridge and synthetic copies would otherwise add a second onSpinEvent with an
				// erased parameter type such as Object.
				if( (methodModifiers&Modifier.PUBLIC)==0 || (methodModifiers&IGNORED_MODIFIERS)!=0 ) continue;
				// skip if not one parameter
				Class<?>[] parameterTypes=method.getParameterTypes();
				// Methods with zero or several parameters are skipped without error.
				if( parameterTypes.length!=1 ) continue;
				// get event class from parameter
				Class<?> paramClazz=parameterTypes[0];
				// skip if event for class already added
				String paramClassName=paramClazz.getName();
				// Only the first method found per event class is kept, subclass before superclass;
				// a subscriber therefore receives each event once per class.
				if( !eventClassNames.add(paramClassName) ) // add event class
					continue;
				// The subscriber classes (parts, menus) are mostly package-private, so their public
				// methods are invoked from here only once made accessible.
				method.setAccessible(true);
				eventMethods.add(new EventMethod(method,paramClazz));
			}
		}
		// cache methods for class
		synchronized( methodCache ) {
			// Empty lists are cached too, so classes without event methods are not rescanned.
			methodCache.put(className,eventMethods);
		}
		return eventMethods;
	}
}
