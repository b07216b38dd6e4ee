/*
 * Pins DesCipher's behaviour. encryptText returns the Base64 of the DES-CBC output, with the key
 * reused as the IV. A key under eight bytes makes encryptText return "" while encrypt throws.
 */
package app.crypto.des;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class DesCipherTest {
	@Test
	public void encryptTextGivesBase64OfDesCbcWithKeyAsIv() {
		// openssl enc -des-cbc -K 3132333435363738 -iv 3132333435363738 | base64
		assertEquals("sxqYZRqwq+Q=", DesCipher.encryptText("12345678", "hello"));
	}

	@Test
	public void keyShorterThanEightBytesGivesEmptyTextButThrowsFromEncrypt() {
		assertEquals("", DesCipher.encryptText("1234", "hello"));
		assertThrows(Exception.class, () -> DesCipher.encrypt("1234", "hello".getBytes()));
	}
}
