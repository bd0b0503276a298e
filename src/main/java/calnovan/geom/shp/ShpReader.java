/*
 * Reads shapes from a .shp file through positional channel reads, either in order through the .shx
 * index or directly at a known offset. The constructor checks the big-endian file code 9994, reads
 * the little-endian shape type and bounding box from the 100-byte header, and derives the record
 * count from the .shx size. next() fetches the 8-byte index entry of the next record, converts it
 * to bytes and decodes the shape with readShape(), keeping both as the current record. readFully()
 * is the shared helper that DBaseReader also uses.
 */
package calnovan.geom.shp;

import calnovan.utils.IOUtil;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Reads the .shp file, record by record through the .shx or at a given offset.
 */
public class ShpReader {
    private final FileChannel shp;
    private final FileChannel shx;
    private final ShpHeader header;
    private final int numRecords;
    private final ByteBuffer shxEntry = ByteBuffer.allocate(8);
    private int current = -1;
    private ShpIndexRecord indexRecord;
    private ShpShape shape;

    public ShpReader(FileChannel shp, FileChannel shx) throws IOException {
        this.shp = shp;
        this.shx = shx;
        // A new ByteBuffer is big-endian, so the file code at byte 0 is read before the switch to
        // little-endian for the type at byte 32 and the box from byte 36 to 60.
        ByteBuffer buf = ByteBuffer.allocate(100);
        readFully(shp, buf, 0);
        if (buf.getInt(0) != 9994) {
            throw new IOException("Not a shapefile (file code " + buf.getInt(0) + ")");
        }
        buf.order(ByteOrder.LITTLE_ENDIAN);
        header = new ShpHeader(buf.getInt(32),
            new ShpEnvelope(buf.getDouble(36), buf.getDouble(44), buf.getDouble(52), buf.getDouble(60)));
        // The .shx holds a 100-byte header and one 8-byte entry per record, so a 140-byte index
        // holds (140 - 100) / 8 = 5 records.
        numRecords = (int) ((shx.size() - 100) / 8);
    }

    public ShpHeader getShpHeader() {
        return header;
    }

    public int getNumRecords() {
        return numRecords;
    }

    /**
     * Moves to the next record listed in the .shx and reads its shape.
     */
    public boolean next() throws IOException {
        if (current + 1 >= numRecords) {
            return false;
        }
        current++;
        shxEntry.clear();
        // Entry n sits at byte 100 + 8n; the buffer is cleared first because readFully fills only
        // its remaining space. A stored offset of 50 words becomes byte 100.
        readFully(shx, shxEntry, 100L + 8L * current);
        // big-endian, in 16-bit words
        indexRecord = new ShpIndexRecord(shxEntry.getInt(0) * 2L, shxEntry.getInt(4) * 2L);
        shape = readShape(indexRecord.getOffset(), indexRecord.getLength());
        return true;
    }

    public ShpShape getShape() {
        return shape;
    }

    public ShpIndexRecord getIndexRecord() {
        return indexRecord;
    }

    /**
     * Reads the record whose header starts at offset, with content length in bytes.
     */
    public ShpShape readShape(long offset, long length) throws IOException {
        // The 8-byte record header holding the number and length is skipped, so buf holds only the
        // content, and flip() rewinds it so reading starts at the shape type.
        ByteBuffer buf = ByteBuffer.allocate((int) length);
        readFully(shp, buf, offset + 8);
        buf.flip();
        buf.order(ByteOrder.LITTLE_ENDIAN);
        int type = buf.getInt();
        switch (type) {
        // A null shape gets type 0, empty arrays and a zero box, which SHP2GEOM turns into an
        // empty collection.
        case 0:
            return new ShpShape(0, new ShpEnvelope(0, 0, 0, 0), new int[0], new double[0], new double[0]);
        case 1:
        case 11:
        case 21: {
            double x = buf.getDouble();
            double y = buf.getDouble();
            // A point gets a single part at index 0 and a box that collapses onto the point.
            return new ShpShape(type, new ShpEnvelope(x, y, x, y), new int[] {0}, new double[] {x},
                new double[] {y});
        }
        case 8:
        case 18:
        case 28: {
            // A multipoint stores its box and point count but no part table, so a single part
            // starting at 0 is supplied.
            ShpEnvelope env = readEnvelope(buf);
            int n = buf.getInt();
            return readPoints(buf, type, env, new int[] {0}, n);
        }
        case 3:
        case 13:
        case 23:
        case 5:
        case 15:
        case 25: {
            ShpEnvelope env = readEnvelope(buf);
            // Lines and polygons store the part count, then the point count, then one start index
            // per part, all before the points; any Z or M block that follows is not read.
            int[] parts = new int[buf.getInt()];
            int n = buf.getInt();
            for (int i = 0; i < parts.length; i++) {
                parts[i] = buf.getInt();
            }
            return readPoints(buf, type, env, parts, n);
        }
        default:
            throw new IOException("Unsupported shape type " + type + " at offset " + offset);
        }
    }

    /** Closes both channels. */
    public void close() {
        IOUtil.close(shp);
        IOUtil.close(shx);
    }

    private static ShpEnvelope readEnvelope(ByteBuffer buf) {
        return new ShpEnvelope(buf.getDouble(), buf.getDouble(), buf.getDouble(), buf.getDouble());
    }

    private static ShpShape readPoints(ByteBuffer buf, int type, ShpEnvelope env, int[] parts, int n) {
        double[] xs = new double[n];
        double[] ys = new double[n];
        // Points are stored as interleaved x, y doubles.
        for (int i = 0; i < n; i++) {
            xs[i] = buf.getDouble();
            ys[i] = buf.getDouble();
        }
        return new ShpShape(type, env, parts, xs, ys);
    }

    /** Fills buf from the channel at the given position. */
    static void readFully(FileChannel ch, ByteBuffer buf, long pos) throws IOException {
        // FileChannel.read may return fewer bytes than asked for, so reading repeats at the
        // advancing position until the buffer is full; a -1 before that means the file is too
        // short.
        while (buf.hasRemaining()) {
            if (ch.read(buf, pos + buf.position()) < 0) {
                throw new EOFException("Unexpected end of file at " + (pos + buf.position()));
            }
        }
    }
}
