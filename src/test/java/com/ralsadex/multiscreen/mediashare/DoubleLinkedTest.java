/*
 * Checks DoubleLinked, a list of Node values. An empty list has null ends and length zero, answers
 * false to hasNext and hasPrev on null, and returns null from getNode(0). A three-item list is
 * walked forward, backward and by index. The list helper appends each path with addLast, so the
 * paths keep their given order and index 0 is the head.
 */
package com.ralsadex.multiscreen.mediashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoubleLinkedTest {

	private static DoubleLinked list(String... paths) {
		DoubleLinked dl = new DoubleLinked();
		for (String p : paths) {
			dl.addLast(new Node(p));
		}
		return dl;
	}

	@Test
	public void emptyListHasNoEndsAndNullIsNeverFollowed() {
		DoubleLinked dl = new DoubleLinked();
		assertNull(dl.getHead());
		assertNull(dl.getLast());
		assertEquals(0, dl.GetDoubleLinkedLength());
		assertFalse(dl.hasNext(null));
		assertFalse(dl.hasPrev(null));
		assertNull(dl.getNode(0));
	}

	@Test
	public void walksBothWaysAndByIndex() {
		DoubleLinked dl = list("/a/1.mp3", "/a/2.mp3", "/a/3.mp3");
		assertEquals(3, dl.GetDoubleLinkedLength());
		Node head = dl.getHead();
		assertEquals("/a/1.mp3", head.value);
		assertFalse(dl.hasPrev(head));
		assertTrue(dl.hasNext(head));
		Node second = dl.getNext(head);
		assertSame(dl.getNode(1), second);
		assertSame(head, dl.getPrev(second));
		Node last = dl.getLast();
		assertEquals("/a/3.mp3", last.value);
		assertSame(last, dl.getNode(2));
		assertFalse(dl.hasNext(last));
		// Indexes one past the end and below zero both return null instead of throwing, so a
		// caller of getNode must check for null.
		assertNull(dl.getNode(3));
		assertNull(dl.getNode(-1));
	}
}
