package com.message.util.tools;

import java.util.AbstractList;
import java.util.Comparator;
import java.util.List;

/**
 * A list kept in the comparator's order: add puts each element at its sorted place (after equal
 * ones). Inserting at a given index or replacing an element is not allowed.
 */
public class SortedList<E> extends AbstractList<E> {
	private final List<E> backing;
	private final Comparator<? super E> comparator;

	public SortedList(List<E> backing, Comparator<? super E> comparator) {
		this.backing = backing;
		this.comparator = comparator;
	}

	@Override
	public boolean add(E e) {
		int index = 0;
		for (E current : backing) {
			if (comparator.compare(e, current) < 0) {
				break;
			}
			index++;
		}
		backing.add(index, e);
		modCount++;
		return true;
	}

	@Override
	public E get(int index) {
		return backing.get(index);
	}

	@Override
	public E remove(int index) {
		modCount++;
		return backing.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		modCount++;
		return backing.remove(o);
	}

	@Override
	public int indexOf(Object o) {
		return backing.indexOf(o);
	}

	@Override
	public void clear() {
		modCount++;
		backing.clear();
	}

	@Override
	public int size() {
		return backing.size();
	}
}
