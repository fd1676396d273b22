package com.zalretra.xyzutils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Builds the direct, native-order buffers that the GL pointer calls read. Array forms copy the
 * array and return the buffer at position 0; size forms count elements, not bytes.
 */
public class BufferUtil {

	public static IntBuffer createDirectIntBuffer(int[] coords) {
		IntBuffer buf = createDirectIntBuffer(coords.length);
		// put leaves the position at the end; it goes back to 0 so GL reads from the first
		// element.
		buf.put(coords);
		buf.position(0);
		return buf;
	}

	public static IntBuffer createDirectIntBuffer(int size) {
		// Four bytes per int: 9 ints take 36 bytes.
		return createDirectByteBuffer(size * 4).asIntBuffer();
	}

	public static ShortBuffer createDirectShortBuffer(short[] coords) {
		ShortBuffer buf = createDirectShortBuffer(coords.length);
		buf.put(coords);
		buf.position(0);
		return buf;
	}

	public static ShortBuffer createDirectShortBuffer(int size) {
		return createDirectByteBuffer(size * 2).asShortBuffer();
	}

	public static ByteBuffer createDirectByteBuffer(byte[] coords) {
		ByteBuffer buf = createDirectByteBuffer(coords.length);
		buf.put(coords);
		buf.position(0);
		return buf;
	}

	public static ByteBuffer createDirectByteBuffer(int size) {
		// Native order because GL reads the raw bytes; the int and short views made from it keep
		// this order.
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	/**
	 * The ints of coords in a byte buffer, for calls that take the data as bytes.
	 */
	public static ByteBuffer createDirectIntByteBuffer(int[] coords) {
		ByteBuffer buf = createDirectByteBuffer(coords.length * 4);
		// The view writes through to buf and moves only its own position, so buf stays at 0.
		buf.asIntBuffer().put(coords);
		return buf;
	}

	/**
	 * The shorts of coords in a byte buffer, for calls that take the data as bytes.
	 */
	public static ByteBuffer createDirectShortByteBuffer(short[] coords) {
		ByteBuffer buf = createDirectByteBuffer(coords.length * 2);
		buf.asShortBuffer().put(coords);
		return buf;
	}

	/**
	 * A new buffer holding source times times in a row, at position 0.
	 */
	public static IntBuffer multiplyDirectIntBuffer(int times, int[] source) {
		// times copies of source, e.g. 4 copies of 6 ints is 24 ints.
		IntBuffer buf = createDirectIntBuffer(times * source.length);
		repeatToBuf(times, source, buf);
		buf.position(0);
		return buf;
	}

	/**
	 * Writes source into dest times times, starting at dest's position and leaving it after the
	 * last copy.
	 */
	public static void repeatToBuf(int times, int[] source, IntBuffer dest) {
		for (int i = 0; i < times; i++) {
			dest.put(source);
		}
	}
}
