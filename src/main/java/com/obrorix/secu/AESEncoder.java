/*
 * Wraps a JCE AES cipher bound to one transformation, IV and key fixed at construction, creating
 * and initialising a fresh SunJCE Cipher on every encrypt or decrypt call; main runs a sample
 * round trip.
 */
package com.obrorix.secu;

import com.obrorix.diagnostics.CardUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncoder {
		
	private String transformation;
	private byte[] iv;
	private byte[] key = "0123456789abcdef".getBytes();
	private static String plainText = "";
	public static byte[] defaultKey = {};

	public AESEncoder(String transformation, byte[] iv, byte[] key) {
		this.transformation = transformation;
		this.iv = iv;
		this.key = key;
	}



	/**
	 * The IV is applied only when the transformation names CBC, for example AES/CBC/NoPadding,
	 * while AES/ECB/PKCS5Padding ignores it. The key must be 16, 24 or 32 bytes, or init throws
	 * InvalidKeyException; with NoPadding the input length must be a multiple of 16, or doFinal
	 * throws IllegalBlockSizeException.
	 */
	public final byte[] encrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher c = Cipher.getInstance(transformation, "SunJCE");
		SecretKeySpec k = new SecretKeySpec(key, "AES");
		if (transformation.contains("/CBC/")) {
			c.init(Cipher.ENCRYPT_MODE, k, new IvParameterSpec(iv));
		}
		else {
			c.init(Cipher.ENCRYPT_MODE, k);
		}

		byte[] encryptedValue = c.doFinal(data);
		return encryptedValue;
	}

	/**
	 * Mirrors encrypt, so recovering plaintext needs the same transformation, IV and key that
	 * produced the ciphertext.
	 */
	public final byte[] decrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Cipher c = Cipher.getInstance(transformation, "SunJCE");
		SecretKeySpec k = new SecretKeySpec(key, "AES");
		if (transformation.contains("/CBC/")) {
			c.init(Cipher.DECRYPT_MODE, k, new IvParameterSpec(iv));
		}
		else {
			c.init(Cipher.DECRYPT_MODE, k);
		}

		byte[] decryptedValue = c.doFinal(data);
		return decryptedValue;
	}

	/**
	 * Encrypts, prints each cipher byte as a signed value from -128 to 127, then decrypts and
	 * decodes as UTF-8; any failure is reported only as a stack trace.
	 */
	public static void main(String[] args) {
		try {
			System.out.println("==Java==");
			System.out.println("plain:   " + plainText);
			AESEncoder crypter = new AESEncoder("AES/CBC/NoPadding", "AAAAAAAAAAAAAAAA".getBytes(), defaultKey);
			byte[] buf1 = CardUtils.hexToBytes("");
			byte[] buf2 = crypter.encrypt(buf1);

			System.out.print("cipher:  ");
			for (int i = 0; i < buf2.length; i++)
				System.out.print(new Integer(buf2[i]) + " ");
			System.out.println("");
			String decrypt = new String(crypter.decrypt(buf2), "UTF-8");
			System.out.println("decrypt: " + decrypt);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
