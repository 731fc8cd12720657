/*
 * A bare link cell; DoubleLinked.addLast sets next and prev, so a new Node starts unlinked.
 */
package com.ralsadex.multiscreen.mediashare;

/**
 * One entry of a DoubleLinked playlist. value holds the file path; next and prev are null at the
 * ends of the list.
 */
public class Node {
	Object value;
	Node next = null;
	Node prev = null;

	public Node(Object value) {
		this.value = value;
	}
}
