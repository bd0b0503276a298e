/*
 * Stand-in for the outside AES-256 cipher library that LicenseDecryptor calls. It decrypts with
 * javax.crypto: the key bytes are zero-padded to 32 bytes, the IV is the first 16 bytes of that key,
 * the text is Base64 of AES/CBC/PKCS5Padding ciphertext and the plain text is UTF-8.
 */
package crypto.cipher.core;

import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {
    private byte[] key;

    public AES256Cipher(byte[] key) {
        this.key = Arrays.copyOf(key, 32);
    }

    public String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
            new IvParameterSpec(Arrays.copyOf(key, 16)));
        return new String(cipher.doFinal(Base64.getDecoder().decode(text.trim())), "UTF-8");
    }

    public void close() {
        Arrays.fill(key, (byte) 0);
    }
}
