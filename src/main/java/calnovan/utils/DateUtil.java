package calnovan.utils;

import java.text.SimpleDateFormat;

/**
 * Date helpers.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * yyyyMMddHHmmss to yyyy-MM-dd HH:mm:ss; text that does not parse is returned as it is.
     */
    public static String formatDate(String date) {
        try {
            SimpleDateFormat in = new SimpleDateFormat("yyyyMMddHHmmss");
            in.setLenient(false);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(in.parse(date));
        } catch (Exception e) {
            return date;
        }
    }
}
