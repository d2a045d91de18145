/*
 * Collects stateless helpers used across the engine. getSize and getChars work as a pair to print
 * numbers into a reusable char array without building strings: call getSize first and pass its
 * result as size. fastatan2, toDegrees and toRadians trade exactness for speed with float
 * constants. The random helpers draw from LightRacerWorld.RNG, so the whole game shares one
 * generator.
 */
package net.rbgrn.lightracer;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.Random;

/**
 * Static helpers of the game engine: bitmap loading, allocation-free number formatting, fast
 * trigonometry and random choices.
 */
public class LightRacerUtil {
	private static final float PI = 3.1415927f;
	private static final float HALF_PI = PI / 2;
	private static final float RAD_TO_DEG = 180.0f / PI;
	private static final float DEG_TO_RAD = PI / 180.0f;

	/**
	 * Gets the bitmap of a drawable loaded from a PNG.
	 */
	public static Bitmap loadBitmap(Drawable sprite) {
		// The cast only succeeds for a BitmapDrawable; any other Drawable throws
		// ClassCastException.
		return ((BitmapDrawable) sprite).getBitmap();
	}

	/**
	 * Gets the number of characters needed to write a number in decimal (with its minus sign).
	 */
	public static int getSize(int i) {
		int size = 1;
		// Widening to long lets Integer.MIN_VALUE be negated without overflow. Example: -305
		// counts the sign, then 305 becomes 30 and then 3, giving size 4.
		long n = i;
		if (n < 0) {
			size++;
			n = -n;
		}
		while (n >= 10) {
			n /= 10;
			size++;
		}
		return size;
	}

	/**
	 * Writes a number in decimal into the first size characters of buf, without allocating.
	 * 
	 * @param i
	 *            the number
	 * @param size
	 *            its length, as given by getSize(i)
	 * @param buf
	 *            the buffer to fill
	 */
	public static void getChars(int i, int size, char[] buf) {
		// Digits are written from buf[size - 1] back toward the sign, so buf must hold at least
		// size chars; chars past size are left as they were. Example: -305 with size 4 gives '-',
		// '3', '0', '5'.
		long n = i;
		int start = 0;
		if (n < 0) {
			buf[0] = '-';
			start = 1;
			n = -n;
		}
		for (int pos = size - 1; pos >= start; pos--) {
			buf[pos] = (char) ('0' + (n % 10));
			n /= 10;
		}
	}

	/**
	 * A fast approximation of Math.atan2 (error under 0.005 radians).
	 * 
	 * @return the angle of the point (x, y) in radians, -PI to PI
	 */
	public static float fastatan2(float y, float x) {
		// An x of zero would divide by zero below, so the axis cases are answered directly; the
		// origin gives 0.
		if (x == 0.0f) {
			if (y > 0.0f) {
				return HALF_PI;
			}
			if (y == 0.0f) {
				return 0.0f;
			}
			return -HALF_PI;
		}
		float atan;
		float z = y / x;
		// For |z| < 1 the approximation z / (1 + 0.28 z²) is used: x = 2, y = 1 gives z = 0.5 and
		// 0.467, against a true 0.464. When x is negative, PI is added or subtracted to move the
		// result into the left half plane.
		if (Math.abs(z) < 1.0f) {
			atan = z / (1.0f + 0.28f * z * z);
			if (x < 0.0f) {
				if (y < 0.0f) {
					return atan - PI;
				}
				return atan + PI;
			}
		} else {
			// For |z| ≥ 1 the complement form is used: x = -1, y = 2 gives z = -2 and 1.571 +
			// 0.467 = 2.038 (true 2.034). A negative y then has PI taken off to reach the lower
			// half plane.
			atan = HALF_PI - z / (z * z + 0.28f);
			if (y < 0.0f) {
				return atan - PI;
			}
		}
		return atan;
	}

	public static float toDegrees(float radians) {
		return radians * RAD_TO_DEG;
	}

	public static float toRadians(float degrees) {
		return degrees * DEG_TO_RAD;
	}

	/**
	 * Gets the numbers 0 to n - 1 in a random order.
	 */
	public static int[] generateRandomOrder(int n) {
		// This is a Fisher–Yates shuffle: each position from the end swaps with a random position
		// at or before it, so every order is equally likely; n of 0 returns an empty array.
		Random rng = LightRacerWorld.RNG;
		int[] order = new int[n];
		for (int i = 0; i < n; i++) {
			order[i] = i;
		}
		for (int i = n - 1; i > 0; i--) {
			int j = rng.nextInt(i + 1);
			int t = order[i];
			order[i] = order[j];
			order[j] = t;
		}
		return order;
	}

	/**
	 * Chooses a random point just outside the world, beyond a random edge, far enough out that an
	 * object of the given size centered on it is not seen.
	 */
	public static Coordinate chooseOffScreenLocation(LightRacerWorld world, int size) {
		Random rng = LightRacerWorld.RNG;
		int width = world.width;
		int height = world.height;
		// Each edge has a 1 in 4 chance, and world width and height must be positive for nextInt.
		// Example: size 20 on the bottom edge puts y at height + 20, with x anywhere along the
		// width.
		switch (rng.nextInt(4)) {
		case 0: // above
			return new Coordinate(rng.nextInt(width), -size);
		case 1: // below
			return new Coordinate(rng.nextInt(width), height + size);
		case 2: // left
			return new Coordinate(-size, rng.nextInt(height));
		default: // right
			return new Coordinate(width + size, rng.nextInt(height));
		}
	}
}
