package ch.fendenix.tax.common.engine.util;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Unsynchronized LIFO stack of objects used to evaluate calc items. Null values are allowed. The iterator
 * starts with the first pushed (bottom) element.
 */
public class FastStack {
	private final ArrayList<Object> elements = new ArrayList<>();

	public void push(Object o) {
		elements.add(o);
	}

	/**
	 * @return the top element, which is removed
	 * @throws IndexOutOfBoundsException if the stack is empty
	 */
	public Object pop() {
		return elements.remove(elements.size() - 1);
	}

	/**
	 * @return the top element, which stays on the stack
	 * @throws IndexOutOfBoundsException if the stack is empty
	 */
	public Object peek() {
		return elements.get(elements.size() - 1);
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	public int size() {
		return elements.size();
	}

	/**
	 * @return an iterator from the bottom to the top of the stack
	 */
	public Iterator<Object> iterator() {
		return elements.iterator();
	}
}
