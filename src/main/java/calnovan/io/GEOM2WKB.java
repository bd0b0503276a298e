/*
 * Encodes the wrapped JTS geometry with a default JTS WKBWriter and appends the resulting bytes to
 * the buffer.
 */
package calnovan.io;

import calnovan.geom.XGeometry;
import calnovan.utils.ExByteBuffer;

import org.locationtech.jts.io.WKBWriter;

/**
 * Writes a geometry as standard WKB.
 */
public final class GEOM2WKB {

    private GEOM2WKB() {
    }

    public static void convert(XGeometry geom, ExByteBuffer buf) {
        buf.put(new WKBWriter().write(geom.getGeometry()));
    }
}
