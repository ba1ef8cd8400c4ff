/*
 * Turns null into an empty string and anything else into its toString.
 */
package com.weltaria.common.utils;

public class TypeUtil {

	public static String ObjectToString(Object o) {
		return o == null ? "" : o.toString();
	}
}
