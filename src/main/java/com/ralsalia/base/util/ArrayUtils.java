/*
 * Gives an array's length, treating a null array as length 0.
 */
package com.ralsalia.base.util;

public class ArrayUtils {

	public static <T> int getLength(T[] object) {
		int len = 0;
		if (object != null) {
			len = object.length;
		}
		return len;
	}

}
