/*
 * Static checks that report a condition as a boolean; only the two-argument null check can throw,
 * and only when asked to.
 */
package com.nhn.android.util;

public class Assertion {
    /**
     * Throwing here keeps the class from being instantiated, even through reflection.
     */
    private Assertion() {
        throw new AssertionError();
    }

    public static boolean checkNotNull(Object o) {
        return checkNotNull(o, false);
    }

    public static boolean checkNotNull(Object o, boolean throwException) {
        if (o != null) {
            return true;
        }

        if (throwException) {
            throw new NullPointerException();
        }
        return false;
    }

    public static boolean checkBoundary(int n, int max, int min) {
        // True means n is outside the half-open range [min, max); with max=10 and min=0, n=10 or
        // n=-1 gives true and 0 through 9 gives false.
        if ((n >= max) || (n < min)) {
            return true;
        }

        return false;
    }

    public static boolean checkTrue(boolean cond) {
        if (cond) {
            return true;
        }

        return false;
    }

    public static void canNotHappen() {

    }

    public static boolean checkInstanceOf(Object o, Class<?> cls) {
        if (cls.isInstance(o)) {
            return true;
        }

        return false;
    }
}
