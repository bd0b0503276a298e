package calnovan.utils;

import java.util.Base64;

/**
 * Base64 helpers.
 */
public final class Base64Util {

    private Base64Util() {
    }

    /**
     * Decodes Base64 text; null gives no bytes.
     */
    public static byte[] base64Decode(String s) {
        if (s == null) {
            return new byte[0];
        }
        return Base64.getDecoder().decode(s.trim());
    }
}
