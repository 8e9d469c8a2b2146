/*
 * Signs a token by SHA-1 hashing it and encrypting the first 16 digest bytes with Triple DES in
 * ECB mode under the class key.
 */
package com.obrorix.secu;

import com.obrorix.diagnostics.CardUtils;
import com.obrorix.diagnostics.LoggerFactory;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TokenSigner {

	private static final Logger logger = LoggerFactory.getLogger(TokenSigner.class.getName());
	private static final byte[] key = {};
	
	public static byte[] sign(byte[] tokentosign) {
		byte[] signature = null;
		try {
			logger.log(Level.FINE, "Tokentosigne {0}", CardUtils.bytesToHex(tokentosign));
			SecretKeySpec keySpec = new SecretKeySpec(key, "DESede");
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.reset();
			// copyOf fixes the hashed input at 48 bytes, zero-padding shorter tokens and dropping
			// anything past byte 48.
			byte[] b = md.digest(Arrays.copyOf(tokentosign, 48));
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			// The 20-byte digest is cut to two full 8-byte blocks, as NoPadding requires; any
			// exception leaves signature null.
			signature = cipher.doFinal(Arrays.copyOf(b, 16));
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.getMessage(), e);
		}
		
		
		return signature;
		
	}
}
