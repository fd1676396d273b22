// Stand-in for the com.beartronics fixed-point math library: 16.16 fixed-point multiply and divide,
// the only members the game calls (SkysphereRenderer).
package com.beartronics;

public final class FP {
	private FP() {
	}

	/** 16.16 product: (a * b) >> 16, computed in 64 bits. */
	public static int Mul(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	/** 16.16 quotient: (a << 16) / b, computed in 64 bits; b == 0 throws ArithmeticException. */
	public static int Div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}
}
