/*
 * Declares one native method that takes a byte array and a length and returns bytes.
 */
package com.ralsadex.multiscreen.tvreturn;

public class JNIInterface {
	public native byte[] GetUnCompressedData(byte[] data, int length);
}
