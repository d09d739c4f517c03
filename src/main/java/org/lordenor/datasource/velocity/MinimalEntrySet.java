package org.lordenor.datasource.velocity;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * Empty entry set for the template Map handlers, which resolve keys in get() and list no entries.
 */
public class MinimalEntrySet extends AbstractSet {

	public Iterator iterator() {
		return Collections.emptyIterator();
	}

	/**
	 * Always zero, so anything iterating or checking size sees an empty map.
	 */
	public int size() {
		return 0;
	}
}
