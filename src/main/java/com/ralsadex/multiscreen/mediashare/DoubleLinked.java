/*
 * Holds a playlist as a two-way chain of Node objects that grows only at the tail, with head, last
 * and length kept in step by addLast. The walkers read a node's own links directly. getNode
 * instead walks from head counting steps, so a lookup at index n costs n steps.
 */
package com.ralsadex.multiscreen.mediashare;

/**
 * Playlist of Nodes linked both ways. An empty list has a null head and last. The search loops in
 * SendFile2TV walk one step past the tail, so hasNext(null) and hasPrev(null) answer false.
 */
public class DoubleLinked {
	private Node head = null;
	private Node last = null;
	private int length = 0;

	public DoubleLinked() {
	}

	public void addLast(Node node) {
		if (node == null)
			return;
		// next is reset because the node becomes the tail; prev points back at the old tail, or is
		// null when the list was empty.
		node.next = null;
		node.prev = last;
		// An empty list (last null) makes the node the head as well: the first add gives head ==
		// last == node and length 1.
		if (last == null) {
			head = node;
		} else {
			last.next = node;
		}
		last = node;
		length++;
	}

	public Node getHead() {
		return head;
	}

	public Node getLast() {
		return last;
	}

	public boolean hasNext(Node node) {
		return node != null && node.next != null;
	}

	public boolean hasPrev(Node node) {
		return node != null && node.prev != null;
	}

	/**
	 * Null at the tail or for a null node.
	 */
	public Node getNext(Node node) {
		return node == null ? null : node.next;
	}

	public Node getPrev(Node node) {
		return node == null ? null : node.prev;
	}

	/**
	 * The node at index (0 = head), or null when index is outside 0..length-1.
	 */
	public Node getNode(int index) {
		if (index < 0 || index >= length)
			return null;
		Node cur = head;
		// The range check above keeps the walk inside the list, so cur is never null here; index 2
		// takes two steps from head.
		for (int i = 0; i < index; i++) {
			cur = cur.next;
		}
		return cur;
	}

	public int GetDoubleLinkedLength() {
		return length;
	}
}
