/*
 * Stands in for org.videolan.libvlc.LibVlcException of the libVLC Android library (no registry serves it):
 * the checked exception that creating the player may throw.
 */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
	private static final long serialVersionUID = 1L;

	public LibVlcException() {
		super();
	}

	public LibVlcException(String message) {
		super(message);
	}
}
