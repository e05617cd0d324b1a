/*
 * Static null and range checks. The class cannot be instantiated.
 */
package com.nhn.android.maps.opt;

public class ValidationUtils {

    private ValidationUtils() {
        throw new AssertionError();
    }

    public static boolean isNotNull(Object object) {
        return checkNotNull(object, false);
    }

    /**
     * Returns true for a non-null object. For null, it throws NullPointerException when
     * throwException is set and otherwise returns false.
     */
    public static boolean checkNotNull(Object object, boolean throwException) {
        if (object != null) {
            return true;
        }
        
        if (throwException) {
            throw new NullPointerException();
        }

        return false;
    }

    /**
     * True unless min <= data < max; max comes before min in the parameters. For example, data 5
     * with max 5 and min 0 is out of range.
     */
    public static boolean isOutOfRange(int data, int max, int min) {
        return (data < max && data >= min) ? false : true;
    }
}
