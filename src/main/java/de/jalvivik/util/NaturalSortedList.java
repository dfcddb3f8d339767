package de.jalvivik.util;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A synchronized collection kept in natural order. Adding an element equal to a stored one
 * replaces it, so each element is held once. Iterators run over a snapshot and do not support
 * remove.
 */
public class NaturalSortedList<E extends Comparable<? super E>> extends AbstractCollection<E> {
	/**
	 * Inherited methods such as contains go through iterator, so each call copies the list.
	 */
	private final List<E> list = new ArrayList<>();
	
	public NaturalSortedList() {
		
	}
	
	/**
	 * Inserts e at its place in natural order, replacing an equal element already stored.
	 */
	@Override
	public synchronized boolean add(E e) {
		// Removing by equals first means an equal element is replaced, not duplicated.
		list.remove(e);
		int pos = Collections.binarySearch(list, e);
		// For [1, 3, 5], adding 4 gives binarySearch -3, so pos 2 and the result [1, 3, 4, 5].
		list.add(pos < 0 ? -pos - 1 : pos, e);
		return true;
	}
	
	/**
	 * Removes the element equal to o.
	 */
	@Override
	public synchronized boolean remove(Object o) {
		// A linear search by equals.
		return list.remove(o);
	}
	
	/**
	 * The stored element equal to probe, or null.
	 */
	public synchronized E get(E probe) {
		int index = list.indexOf(probe);
		return index < 0 ? null : list.get(index);
	}
	
	@Override
	public synchronized int size() {
		return list.size();
	}
	
	/**
	 * Iterates in order over a copy taken now, so later changes do not affect it.
	 */
	@Override
	public synchronized Iterator<E> iterator() {
		return Collections.unmodifiableList(new ArrayList<>(list)).iterator();
	}
	
	@Override
	public synchronized Object[] toArray() {
		// The array is a copy, so changing it leaves the list as it is.
		return list.toArray();
	}
	
	@Override
	public synchronized <T> T[] toArray(T[] a) {
		return list.toArray(a);
	}
}
