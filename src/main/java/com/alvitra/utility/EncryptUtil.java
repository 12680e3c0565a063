/*
 * One static call decodes the Base64 key, builds an RSA PublicKey from its X.509 bytes and
 * encrypts with PKCS#1 v1.5 padding. Nothing is cached, so the key is parsed on every call.
 */
package com.alvitra.utility;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with the server's public key (account numbers sent for cash-out).
 */
public class EncryptUtil {

	private static final String RSA = "RSA";

	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

	/**
	 * Encrypts data with publicKey, the Base64 text of an X.509 RSA public key (as in
	 * raw/public_key_release).
	 */
	public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
		// trim drops whitespace around the key text, such as a trailing newline.
		byte[] keyBytes = Base64.decode(publicKey.trim(), Base64.DEFAULT);
		PublicKey key = KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(keyBytes));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// With PKCS#1 padding the data can be at most the key length in bytes minus 11, e.g. 245
		// bytes for a 2048-bit key; longer data makes doFinal throw.
		return cipher.doFinal(data);
	}
}
