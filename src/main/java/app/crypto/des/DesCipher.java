/*
 * Encrypts bytes with DES in CBC mode and PKCS5 padding, building both the key and the IV from the
 * secret's bytes, and returns the ciphertext passed through ByteStringCodec.encode.
 */
package app.crypto.des;

import app.core.common.util.ByteStringCodec;

import android.annotation.SuppressLint;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipher {
	/**
	 * Any failure, such as a secret shorter than 8 bytes, is printed and turned into an empty
	 * string instead of an exception.
	 */
	public static String encryptText(String secret, String text) {
		try {
			return DesCipher.encrypt(secret, text.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	@SuppressLint({ "TrulyRandom" })
	public static String encrypt(String secret, byte[] data) throws Exception {
		try {
			DESKeySpec ks = new DESKeySpec(secret.getBytes());
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			SecretKey key = skf.generateSecret(ks);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			// The IV is the first 8 bytes of the secret, the same bytes the key is made from.
			IvParameterSpec iv = new IvParameterSpec(secret.getBytes(), 0, 8);
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			byte[] result = cipher.doFinal(data);
			return ByteStringCodec.encode(result);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}
