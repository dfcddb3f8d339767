package de.jalvivik.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.jalvivik.monorail.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton bound to the main looper, so queued events are always delivered on the main thread
 * unless a subscriber supplies its own handler.
 */
public class EventBus extends Handler {
	
	// trace output
	private static final String TAG="EventBus";
	// singleton
	public static final EventBus instance=new EventBus();
	// all following is synchronized on EventBus instance
	private final MethodCache methodCache=new MethodCache(); // event methods
	// subscriptions
	private final HashMap<Class<?>,List<Subscription>> subscriptionsByType=new HashMap<>(); // by event class
	private final HashMap<Object,List<Subscription>> subscriptionsBySubscriber=new HashMap<>(); // by subscriber
	// filled from any thread, drained on the main thread
	private final ConcurrentLinkedQueue<Object> eventQueue=new ConcurrentLinkedQueue<>(); // the queue of pending events
	
	/**
	 * Volatile because post() reads it outside the lock from any thread; only one drain loop runs
	 * at a time while it is true.
	 */
	private volatile boolean isPosting=false; // true if currently posting pending events
	/**
	 * Only touched on the main thread (cancelPost() enforces this), so it needs no volatile.
	 */
	private boolean cancelPost=false; // true if dispatch of the current event has been cancelled
	
	private EventBus() {
		super(Looper.getMainLooper());
	}
	
	static class Subscription {
		final Object subscriber;
		final MethodCache.EventMethod method;
		final boolean hasCustomHandler;
		/**
		 * Volatile so a delivery already queued on a custom handler sees an unregister made on
		 * another thread and skips the call.
		 */
		volatile boolean active;
		
		Subscription(Object subscriber, MethodCache.EventMethod method, boolean hasCustomHandler) {
			this.subscriber=subscriber;
			this.method=method;
			this.hasCustomHandler=hasCustomHandler;
		}
	}
	
	/**
	 * optional interface to implement by subscribers
	 * In case the handler returned is non-null, it will be used to schedule event send,
	 * else the event is not delivered to this subscriber
	 */
	public interface CustomHandler {
		// return custom handler to use for this subscriber
		Handler getCustomHandler();
	}
	
	/**
	 * Not posted anywhere in this app.
	 */
	static class NoSubscriberEvent
	{
		final Object event;
		NoSubscriberEvent(Object event) {
			this.event=event;
		}
	}
	
	/**
	 * add a subscriber to the bus
	 * @param subscriber an object with 'public void onSpinEvent(EventType event)' methods or any super class thereof
	 */
	 public synchronized void register(Object subscriber) {
		// get existing subscription for subscriber
		List<Subscription> subscriberSubscriptions=subscriptionsBySubscriber.get(subscriber);
		// Registering the same object twice is a no-op, so one unregister always removes it fully.
		if( subscriberSubscriptions!=null )
			return;
		// get methods of subscriber to subscribe to
		List<MethodCache.EventMethod> subscriberMethods=methodCache.getMethods(subscriber.getClass());
		int subscriberMethodCount=subscriberMethods.size();
		// A subscriber without event methods gets no map entry, so hasSubscriber() stays false for
		// it.
		if( subscriberMethodCount==0 ) {
			return;
		}
		// create list for new subscriptions of this subscriber
		subscriberSubscriptions=new ArrayList<>(subscriberMethodCount);
		subscriptionsBySubscriber.put(subscriber,subscriberSubscriptions);
		// add subscriptions to all relevant methods
		for( MethodCache.EventMethod subscriberMethod : subscriberMethods ) {
			// subscription of subscriber for object
			Subscription subscription=new Subscription(subscriber,subscriberMethod,subscriber instanceof CustomHandler);
			// get existing subscriptions for this event
			Class<?> eventClass=subscriberMethod.eventClass;
			// Subscription has no equals(), so contains() compares identity and never matches the
			// new instance; duplicates are prevented by the register-once check above and by one
			// method per event class in MethodCache.
			List<Subscription> subscriptions=subscriptionsByType.get(eventClass);
			// if no subscription for event
			if( subscriptions==null ) {
				// create new list for subscriptions of this event; copy on write to iterate during modification
				subscriptions=new CopyOnWriteArrayList<>();
				// The empty list stays in the map after the last unregister; post() and
				// hasSubscriberFor() therefore test isEmpty() as well as null.
				subscriptionsByType.put(eventClass,subscriptions);
			}
			else if( subscriptions.contains(subscription) ) { 
				continue;
			}
			// add subscription
			subscriptions.add(subscription);
			subscriberSubscriptions.add(subscription);
			// Set last, after the subscription is in both maps.
			subscription.active=true;
		}
	}
	
	public synchronized void unregister(Object subscriber) {
		List<Subscription> subscriberSubscriptions=subscriptionsBySubscriber.get(subscriber);
		if( subscriberSubscriptions==null )
			return;
		for( Subscription subscription : subscriberSubscriptions ) {
			// Cleared before removal so deliveries already scheduled on custom handlers, or later
			// in the current dispatch loop, skip this subscriber.
			subscription.active=false;
			Class<?> eventClass=subscription.method.eventClass;
			List<Subscription> eventSubscriptions=subscriptionsByType.get(eventClass);
			if( eventSubscriptions!=null ) {
				eventSubscriptions.remove(subscription);
			}
		}
		// Order matters: with the entry gone, a later register() builds fresh subscriptions
		// instead of returning early.
		subscriptionsBySubscriber.remove(subscriber);
	}
	
	/**
	 * checks if the given object is registered as subscriber
	 * @param subscriber object with onSpinEvent()
	 * @return true if the object is registered, false otherwise
	 */
	public synchronized boolean hasSubscriber(Object subscriber) {
		return subscriptionsBySubscriber.containsKey(subscriber);
	}
	
	/**
	 * checks existence of subscribers for an event class
	 * @param eventClass the class of an event
	 * @return true if subscriber for event exists, false otherwise
	 */
	public synchronized boolean hasSubscriberFor(Class<?> eventClass) {
		List<Subscription> eventSubscriptions=subscriptionsByType.get(eventClass);
		return eventSubscriptions!=null && !eventSubscriptions.isEmpty();
	}
	
	/**
	 * post event to all subscribers matching event type
	 * The event is appended to the queue of pending events. If current thread is main thread and no posting
	 * has started yet, pending events are sent out immediately, else they will be sent out on main thread.
	 * In case of no subscribers for event, post is void.
	 * @param event event to send out
	 * @return true if event is not void, false for void event
	 */
	public boolean post(final Object event) {
		if( event==null ) {
			Log.e(TAG,"EventBus.post called with null event");
			return false;
		}
		// Subscribers are checked at post time only; an event with none is dropped without
		// touching the queue or the looper.
		synchronized(this) {
			// get event subscriptions
			List<Subscription> eventSubscriptions=subscriptionsByType.get(event.getClass());
			// if event has no subscribers
			if( eventSubscriptions==null || eventSubscriptions.isEmpty() )
				return false; // discard void event
		}
		eventQueue.add(event); // add to queue of pending events
		// A drain loop is running or a message is scheduled; it will pick up this event from the
		// queue.
		if( isPosting )
			return true;
		// mark post in progress
		isPosting=true;
		// On the main thread the event is delivered synchronously before post() returns; from
		// other threads one Handler message triggers the drain.
		if( Looper.getMainLooper()==Looper.myLooper() ) {
			// send pending events directly on this thread
			sendPendingEvents();
		}
		else {
			// schedule send of pending events
			sendMessage(obtainMessage());
		}
		return true;
	}
	
	/**
	 * cancel currently pending send of events
	 * no more subscribers will receive this event, not affecting subsequent posted events
	 * call from subscriber only, while in onSpinEvent / post()
	 */
	public void cancelPost() {
		// Valid only during synchronous dispatch on the main thread, so a subscriber cannot cancel
		// events of another thread's drain.
		if( !isPosting || Looper.getMainLooper()!=Looper.myLooper() )
			throw new IllegalStateException("Only main thread can cancel events");
		cancelPost=true;
	}
	
	private void sendPendingEvents() {
		try {
			for(;;) {
				// poll event from queue to send to subscribers
				final Object event=eventQueue.poll();
				// Events added while draining, including ones posted from inside subscribers, are
				// taken by this same loop in FIFO order.
				if( event==null ) break; // end loop on empty queue
				List<Subscription> eventSubscriptions;
				// get all subscriptions for event type
				synchronized( this ) {
					// The list fetched here is a CopyOnWriteArrayList, so iterating it outside the
					// lock is unaffected by register or unregister from subscribers.
					eventSubscriptions=subscriptionsByType.get(event.getClass());
				}
				// send event to all subscribers
				cancelPost=false;
				for( final Subscription subscription : eventSubscriptions ) {
					// dispatch to subscriber
					if( subscription.active ) // skip if not active
						sendPendingEvent(subscription,event);
					// Cancel stops only this event; the flag is reset before the next event.
					if( cancelPost )
						break;
				}
				// note that events queued recursively by subscribers will be dispatched later
			}
		}
		finally {
			// Cleared even if a subscriber throws, so later posts start a new drain instead of
			// queueing forever.
			isPosting=false;
			// An event another thread queued after the loop found the queue empty, but before the
			// flag was cleared, gets a drain of its own.
			if( !eventQueue.isEmpty() ) {
				isPosting=true;
				sendMessage(obtainMessage());
			}
		}
	}
	
	private void sendPendingEvent(final Subscription subscription, final Object event) {
		// if subscriber has his custom handler
		if( subscription.hasCustomHandler ) {
			// get custom handler for this subscriber
			Handler customHandler=((CustomHandler)subscription.subscriber).getCustomHandler();
			// if custom handler not null
			if( customHandler!=null ) {
				// dispatch event on custom handler
				customHandler.post(new Runnable() {
					public void run() {
						// skip if subscription got inactive in the meantime
						if( subscription.active )
							invokeSubscription(subscription,event);
					}
				});
			}
		} else {
			// Without a custom handler the subscriber runs inline on the main thread within the
			// drain loop.
			invokeSubscription(subscription,event);
		}
	}
	
	// invoke event handler
	private void invokeSubscription(Subscription subscription, Object event) {
		// Throwable is caught so one failing subscriber neither aborts the drain loop nor stops
		// the other subscribers.
		try {
			subscription.method.method.invoke(subscription.subscriber,event);
		}
		catch( Throwable t ) {
			Log.e(TAG,Utils.toString(t));
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		sendPendingEvents();
	}
}
