package com.zalretra.xyzutils;

/**
 * 16.16 fixed point helpers for the GL_FIXED calls.
 */
public class FPMath {
	
	/**
	 * 0x8000 / 65536 = 0.5.
	 */
	public static final int HALF = 0x8000;
	
	public static int toFP(float f) {
		// The cast truncates toward zero: 1.5f gives 98304, -1.5f gives -98304.
		return (int) (f * 65536f);
	}
}
