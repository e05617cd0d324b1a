/*
 * Static helpers: a sum minus half the smaller value, and tolerance-based float equality.
 */
package com.nhn.android.maps.opt;

public class MathUtils {

	public static int maxPlusHalfMin(int x, int y) {
		int min = Math.min(x, y);
		return (x + y) - (min >> 1);
	}
	
	public static boolean isNearlyEqual(float f1, float f2) {
		if (Math.abs(f1 - f2) < 0.0001) {
			return true;
		}
		return false;
	}
}
