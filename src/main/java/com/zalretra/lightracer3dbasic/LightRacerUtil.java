package com.zalretra.lightracer3dbasic;

import java.util.Random;

/**
 * Small static helpers shared by the game objects, the AI and the renderers.
 */
public class LightRacerUtil {
	
	private static final float PI = (float) Math.PI;
	private static final float HALF_PI = PI / 2f;
	
	/**
	 * Picks a point just outside one of the four arena walls, far enough out that a sprite of
	 * spriteSize is fully off the arena, at a random place along that wall.
	 */
	public static Coordinate chooseOffScreenLocation(LightRacerWorld world, int spriteSize) {
		Random rng = LightRacerWorld.RNG;
		int w = LightRacerWorld.width;
		int h = LightRacerWorld.height;
		
		// Each wall is equally likely, and the place along it is uniform in 0 .. w-1 or 0 .. h-1.
		switch (rng.nextInt(4)) {
		case 0: // above the top wall
			// With spriteSize 16 the point is at y = -16, so the whole sprite is above the arena.
			return new Coordinate(rng.nextInt(w), -spriteSize);
		case 1: // below the bottom wall
			return new Coordinate(rng.nextInt(w), h + spriteSize);
		case 2: // left of the left wall
			return new Coordinate(-spriteSize, rng.nextInt(h));
		default: // right of the right wall
			return new Coordinate(w + spriteSize, rng.nextInt(h));
		}
	}
	
	/**
	 * A random permutation of 0 .. n-1 (Fisher-Yates).
	 */
	public static int[] generateRandomOrder(int n) {
		// n of 0 gives an empty array, and the shuffle loop does not run.
		int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		Random rng = LightRacerWorld.RNG;
		for (int i = n - 1; i > 0; i--) {
			// j runs over 0 .. i inclusive, so an element may stay where it is; this keeps every
			// order equally likely.
			int j = rng.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		return order;
	}
	
	/**
	 * atan2 in radians, from a polynomial approximation (error under 0.005 rad).
	 */
	public static float fastatan2(float y, float x) {
		if (x == 0f) {
			if (y > 0f) return HALF_PI;
			if (y == 0f) return 0f;
			return -HALF_PI;
		}
		float atan;
		float z = y / x;
		if (Math.abs(z) < 1f) {
			// atan(z) is about z / (1 + 0.28 z²) for |z| < 1; z = 0.5 gives 0.467 against 0.464.
			atan = z / (1f + 0.28f * z * z);
			if (x < 0f) {
				// A negative x puts the angle in the left half, so it is moved by pi toward the
				// sign of y.
				return y < 0f ? atan - PI : atan + PI;
			}
		} else {
			// For |z| >= 1 this uses atan(z) = pi/2 - atan(1/z), with the same formula rewritten
			// in z.
			atan = HALF_PI - z / (z * z + 0.28f);
			if (y < 0f) return atan - PI;
		}
		return atan;
	}
	
	public static float toDegrees(float radians) {
		return radians * 180f / PI;
	}
	
	public static float toRadians(float degrees) {
		return degrees * PI / 180f;
	}
	
	/**
	 * The number of chars the value takes in decimal, its minus sign included.
	 */
	public static int getSize(int value) {
		// Negatives start at 2 for the minus sign, so -305 gives 4. The long lets abs work on
		// Integer.MIN_VALUE.
		int size = value < 0 ? 2 : 1;
		long v = Math.abs((long) value);
		while (v >= 10) {
			v /= 10;
			size++;
		}
		return size;
	}
	
	/**
	 * Writes the value's decimal digits into the first size chars of out, without allocating.
	 */
	public static void getChars(int value, int size, char[] out) {
		long v = Math.abs((long) value);
		// Digits go in from the right. When size is too small, the highest digits and the sign are
		// dropped.
		int pos = size - 1;
		do {
			out[pos--] = (char) ('0' + (v % 10));
			v /= 10;
		} while (v > 0 && pos >= 0);
		if (value < 0 && pos >= 0) {
			out[pos] = '-';
		}
	}
}
