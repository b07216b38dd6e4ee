/*
 * A linear search for an equal string: true at the first match, false for an empty array.
 */
package com._65.sdk.utils;

public class Arrays {
	public static boolean contain(String[] values, String value) {
		for (String each : values) {
			if (each.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
