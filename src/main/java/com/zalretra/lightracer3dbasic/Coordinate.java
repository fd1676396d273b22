package com.zalretra.lightracer3dbasic;

/**
 * A point on the arena, in game units. Stored as shorts so it goes on the network in 2 bytes each.
 */
public class Coordinate {
	
	public short x;
	public short y;
	
	public Coordinate(int x, int y) {
		// Values outside -32768 .. 32767 wrap when cast, e.g. 40000 becomes -25536.
		this.x = (short) x;
		this.y = (short) y;
	}
}
