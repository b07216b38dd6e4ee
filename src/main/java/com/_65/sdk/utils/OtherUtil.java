/*
 * Tests whether the text contains a character whose Unicode script is HAN.
 */
package com._65.sdk.utils;

public class OtherUtil {
	/** Whether the text holds a Chinese character; false for null. */
	public static boolean isChinese(String text) {
		if (text == null) {
			return false;
		}
		// i steps by char, so a supplementary character is tested first at its high surrogate,
		// where codePointAt returns the whole code point.
		for (int i = 0; i < text.length(); i++) {
			if (Character.UnicodeScript.of(text.codePointAt(i)) == Character.UnicodeScript.HAN) {
				return true;
			}
		}
		return false;
	}
}
