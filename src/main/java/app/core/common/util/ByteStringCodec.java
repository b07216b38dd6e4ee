/*
 * A static-only helper over the JDK's basic Base64 encoder; the private constructor blocks
 * instances.
 */
package app.core.common.util;

import java.util.Base64;

/** Turns bytes into text that survives transport: standard Base64, no line breaks. */
public final class ByteStringCodec {
	private ByteStringCodec() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
