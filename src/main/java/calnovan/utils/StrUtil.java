package calnovan.utils;

/**
 * String helpers.
 */
public final class StrUtil {

    private StrUtil() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().length() == 0;
    }

    /**
     * A non-negative hash of the string, usable in a file name.
     */
    public static long getHashCode(String s) {
        return s.hashCode() & 0xffffffffL;
    }
}
