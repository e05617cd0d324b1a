/*
 * Holds a static instance field, a static lock object and a method that returns its argument
 * unchanged.
 */
package com.nhn.android.data;

public class SingletonLock {
	private static volatile SingletonLock instance = null;

	private static final Object lock = new Object();

	public static String passThrough(String param1) {
		return param1;
	}

}
