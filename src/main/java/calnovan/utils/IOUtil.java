package calnovan.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stream helpers.
 */
public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies the input to its end and flushes the output.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        copyStream(in, out, Integer.MAX_VALUE);
    }

    /**
     * Copies the input to its end; an input larger than max bytes fails.
     */
    public static void copyStream(InputStream in, OutputStream out, int max) throws IOException {
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        while ((n = in.read(buf)) != -1) {
            total += n;
            if (total > max) {
                throw new IOException("Stream is larger than " + max + " bytes.");
            }
            out.write(buf, 0, n);
        }
        out.flush();
    }

    public static String getStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
