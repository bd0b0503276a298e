/*
 * Inflates zlib-compressed bytes into a new array by copying an InflaterInputStream into a growing
 * buffer.
 */
package calnovan.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Compressed requests: a zlib stream (java.util.zip.Deflater).
 */
public final class Zip {

    private Zip() {
    }

    public static byte[] unzip(byte[] data) throws IOException {
        // Four times the input length is only the starting capacity; the buffer grows if the data
        // inflates further.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        IOUtil.copyStream(new InflaterInputStream(new ByteArrayInputStream(data)), out);
        return out.toByteArray();
    }
}
