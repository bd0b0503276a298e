/*
 * Wraps AES256Cipher to turn an encrypted license string into plain text with the key given at
 * construction.
 */
package calnovan.webservice;

import crypto.cipher.core.AES256Cipher;
import lombok.SneakyThrows;

final class LicenseDecryptor {
	private String key = "";

	LicenseDecryptor(String aesKey) {
		this.key = aesKey;
	}

	@SneakyThrows
	final String decrypt(String str) {
		String ret = "";

		AES256Cipher cipher = null;
		try {
			// The key string is used as UTF-8 bytes; checked exceptions escape unchecked through
			// @SneakyThrows.
			cipher = new AES256Cipher(this.key.getBytes("UTF-8"));
			ret = cipher.decrypt(str);
			cipher.close();
		} finally {
			cipher = null;
		}

		return ret;
	}
}
