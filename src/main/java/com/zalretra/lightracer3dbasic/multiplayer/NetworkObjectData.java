/*
 * Holds one networked object's type, id and payload bytes, and serializes values into the payload
 * through a read/write cursor. Each instance put writes a value big-endian at dataPosition and
 * advances it, and each get reads the same way, so after reset() values must be read back in the
 * order they were written. The static overloads do the same at a given offset in any array without
 * touching a cursor. Signed 24-bit values keep their sign in the top bit of the first byte.
 */
package com.zalretra.lightracer3dbasic.multiplayer;

import android.util.Log;

public class NetworkObjectData {
	private static final String TAG = "NetworkObjectData";
	
	/**
	 * Size of each object header in a packet: the type byte, int id and short length that the
	 * client reads before each object's data.
	 */
	public static final int HEADER_DATA_SIZE = 7;
	
	public static final byte OBJECT_TYPE_WORLD = 0;
	public static final byte OBJECT_TYPE_PLAYER = 1;
	public static final byte OBJECT_TYPE_ITEM = 2;
	public static final byte OBJECT_TYPE_MAP_OBJECT = 3;
	public static final byte OBJECT_TYPE_DECIMATOR = 4;
	
	public byte objectType;
	public int objectId;
	/**
	 * Shared cursor for every instance put and get, and each call advances it by the bytes it
	 * handles. Nothing checks it against objectData.length, so running past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public int dataPosition = 0;
	public byte[] objectData;
	
	public NetworkObjectData(byte objectType, int objectId, int objectDataSize) {
		this.objectType = objectType;
		this.objectId = objectId;
		objectData = new byte[objectDataSize];
		Log.d(TAG, "New for objectId=" + objectId);
	}
	
	/**
	 * Rewinds the cursor only and leaves the bytes in place, so calling this between writing and
	 * reading lets the same data be read back in write order.
	 */
	public void reset() {
		dataPosition = 0;
	}
	
	public void putBoolean(boolean b) {
		objectData[dataPosition++] = (byte)(b ? 1 : 0); 
	}

	public boolean getBoolean() {
		return (objectData[dataPosition++] != 0);
	}

	public void putByte(byte b) {
		objectData[dataPosition++] = b;
	}

	/**
	 * The static overloads work on any array at a given offset and leave dataPosition untouched.
	 */
	public static void putByte(byte b, byte[] data, int start) {
		data[start] = b;
	}
	
	public byte getByte() {
		return objectData[dataPosition++];
	}

	public static byte getByte(byte[] data, int start) {
		return data[start];
	}

	public void putShort(short s) {
		objectData[dataPosition++] = (byte)((s >> 8) & 0xFF);
		objectData[dataPosition++] = (byte)((s >> 0) & 0xFF);
	}
	
	public static void putShort(short s, byte[] data, int start) {
		data[start++] = (byte)((s >> 8) & 0xFF);
		data[start] = (byte)((s >> 0) & 0xFF);
	}
	
	public short getShort() {
		// Masking each byte with 0xFF stops sign extension. For the bytes 0xFF, 0x9C the low byte
		// would otherwise become 0xFFFFFF9C and wipe out the high byte; masked, they give 0xFF9C,
		// which casts to -100.
		short ret = (short)(((objectData[dataPosition++] & 0xFF) << 8) |
				((objectData[dataPosition++] & 0xFF) << 0));
		return ret;
	}

	public static short getShort(byte[] data, int start) {
		short ret = (short)(((data[start++] & 0xFF) << 8) |
				((data[start] & 0xFF) << 0));
		return ret;
	}

	/**
	 * Store a 24 bit signed integer
	 * @param a integer to store
	 */
	public void put24Int(int a) {
		// Bit 31 becomes the top bit of the first byte and bits 16-22 fill the rest, so only
		// -8388608 to 8388607 survive the round trip. For -5 (0xFFFFFFFB) the bytes are 0xFF,
		// 0xFF, 0xFB.
		objectData[dataPosition++] = (byte)((byte)((a >> 24) & 0x80) | (byte)((a >> 16) & 0x7F));
		objectData[dataPosition++] = (byte)((a >> 8) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 0) & 0xFF);
	}
	
	public static void put24BitInt(int a, byte[] bytes, int offset) {
		bytes[offset++] = (byte)((byte)((a >> 24) & 0x80) | (byte)((a >> 16) & 0x7F));
		bytes[offset++] = (byte)((a >> 8) & 0xFF);
		bytes[offset] = (byte)((a >> 0) & 0xFF);
	}
	
	/**
	 * Get a 24 bit signed integer
	 * @return the stored integer
	 */
	public int get24Int() {
		byte msb = objectData[dataPosition++];
		// A set top bit means the value is negative, so the upper byte is filled with ones.
		// Reading 0xFF, 0xFF, 0xFB gives 0xFFFFFFFB, which is -5, while 0x12, 0x34, 0x56 gives
		// 0x123456.
		byte msb_00 = (byte)(((msb & 0x80) == 0x80) ? 0xFF : 0x00); 
		byte msb_0 = (byte)(((msb & 0x80) == 0x80) ? (msb & 0xFF) : (msb & 0x7F)); 
		
		int ret = ((msb_00) << 24) |
		((msb_0 & 0xFF) << 16) |
		((objectData[dataPosition++] & 0xFF) << 8) |
		((objectData[dataPosition++] & 0xFF) << 0);
		
		return ret;
	}
	
	public static int get24BitInt(byte[] bytes, int offset) {
		byte msb = bytes[offset++];
		byte msb_00 = (byte)(((msb & 0x80) == 0x80) ? 0xFF:0x00); 
		byte msb_0 = (byte)(((msb & 0x80) == 0x80) ? (msb & 0xFF):(msb & 0x7F)); 
		
		int ret = ((msb_00) << 24) |
		((msb_0 & 0xFF) << 16) |
		((bytes[offset++] & 0xFF) << 8) |
		((bytes[offset] & 0xFF) << 0);

		return ret;
	}
	
	/**
	 * Store a 24 bit unsigned int
	 * @param a int to store
	 */
	public void putU24Int(int a) {
		// Keeps only the low 24 bits, so reads return 0 to 16777215.
		objectData[dataPosition++] = (byte)((a >> 16) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 8) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 0) & 0xFF);
	}
	
	public static void putU24Int(int a, byte[] buffer, int offset) {
		buffer[offset++] = (byte)((a >> 16) & 0xFF);
		buffer[offset++] = (byte)((a >> 8) & 0xFF);
		buffer[offset] = (byte)((a >> 0) & 0xFF);
	}
	
	/**
	 * Retrieve an unsigned int from the data
	 * @return int
	 */
	public int getU24Int() {
		int ret = 0;
		ret |= (objectData[dataPosition++] & 0xFF) << 16;
		ret |= (objectData[dataPosition++] & 0xFF) << 8;
		ret |= (objectData[dataPosition++] & 0xFF) << 0;
		return ret;
	}

	public static int getU24Int(byte[] data, int start) {
		int ret = 0;
		ret |= (data[start++] & 0xFF) << 16;
		ret |= (data[start++] & 0xFF) << 8;
		ret |= (data[start] & 0xFF) << 0;
		return ret;
	}
	
	public void putInt(int a) {
		objectData[dataPosition++] = (byte)((a >> 24) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 16) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 8) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 0) & 0xFF);
	}

	public static void putInt(int a, byte[] data, int start) {
		data[start++] = (byte)((a >> 24) & 0xFF);
		data[start++] = (byte)((a >> 16) & 0xFF);
		data[start++] = (byte)((a >> 8) & 0xFF);
		data[start] = (byte)((a >> 0) & 0xFF);
	}
	
	/**
	 * Retrieve an int from the data
	 * @return int
	 */
	public int getInt() {
		int ret = 0;
		// A first byte of 0x80 or more lands in the sign bit, giving back the same negative int
		// that putInt wrote.
		ret |= (objectData[dataPosition++] & 0xFF) << 24;
		ret |= (objectData[dataPosition++] & 0xFF) << 16;
		ret |= (objectData[dataPosition++] & 0xFF) << 8;
		ret |= (objectData[dataPosition++] & 0xFF) << 0;
		return ret;
	}

	public static int getInt(byte[] data, int start) {
		int ret = 0;
		ret |= (data[start++] & 0xFF) << 24;
		ret |= (data[start++] & 0xFF) << 16;
		ret |= (data[start++] & 0xFF) << 8;
		ret |= (data[start] & 0xFF) << 0;
		return ret;
	}

	public void putLong(long a) {
		objectData[dataPosition++] = (byte)((a >> 56) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 48) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 40) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 32) & 0xFF);
		
		objectData[dataPosition++] = (byte)((a >> 24) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 16) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 8) & 0xFF);
		objectData[dataPosition++] = (byte)((a >> 0) & 0xFF);
	}
	
	public long getLong() {
		long ret = 0;
		// The cast to long must come before the shift. An int shift uses only the low five bits of
		// the count, so << 56 would act as << 24.
		ret |= (long)(objectData[dataPosition++] & 0xFF) << 56;
		ret |= (long)(objectData[dataPosition++] & 0xFF) << 48;
		ret |= (long)(objectData[dataPosition++] & 0xFF) << 40;
		ret |= (long)(objectData[dataPosition++] & 0xFF) << 32;
		
		ret |= (long)(objectData[dataPosition++] & 0xFF) << 24;
		ret |= (long)(objectData[dataPosition++] & 0xFF) << 16;
		ret |= (long)(objectData[dataPosition++] & 0xFF) << 8;
		ret |= (long)(objectData[dataPosition++] & 0xFF) << 0;
		
		return ret;
	}
	
	public float getFloat() {
		// Reads the IEEE 754 bit pattern as a big-endian int and converts it back to a float.
		return Float.intBitsToFloat(getInt());
	}
	
	public static float getFloat(byte[] data, int start) {
		return Float.intBitsToFloat(getInt(data, start));
	}
	
	public void putFloat(float val) {
		putInt(Float.floatToIntBits(val));
	}

	public static void putFloat(float val, byte[] data, int start) {
		putInt(Float.floatToIntBits(val), data, start);
	}
	
	public void putByteArray(byte[] data, int length) {
		// Copies from the start of data into objectData at the cursor. The length must fit both
		// arrays, or System.arraycopy throws IndexOutOfBoundsException.
		System.arraycopy(data, 0, objectData, dataPosition, length);
		dataPosition += length;
	}
	
	public void getByteArray(byte[] data, int length) {
		System.arraycopy(objectData, dataPosition, data, 0, length);
		dataPosition += length;
	}
	
	/**
	 * Adds up the capacity of each object's array, not how far its cursor has moved. Every element
	 * and its objectData must be non-null.
	 */
	public static int getDataLength(NetworkObjectData[] objs) {
		int ret = 0;
		for (int i = 0, length = objs.length; i < length; i++) {
			ret += objs[i].objectData.length;
		}
		return ret;
	}
	
	/**
	 * Drops the buffer, so any later put, get or getDataLength on this object throws
	 * NullPointerException.
	 */
	public void release() {
		objectData = null;
	}
}
