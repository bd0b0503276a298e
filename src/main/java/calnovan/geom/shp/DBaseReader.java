/*
 * Reads a .dbf file record by record through positional channel reads. The constructor parses the
 * 32-byte header and the 32-byte field descriptors, works out each field's byte offset, and sets
 * the reading limit at the declared record count or the file size, whichever comes first. next()
 * loads one whole record into a shared buffer, and the get methods slice that buffer by field, so
 * their values always belong to the record read last. position() lets a caller jump to a record
 * before calling next().
 */
package calnovan.geom.shp;

import calnovan.utils.IOUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the records of a dBase (.dbf) file. Text is decoded as UTF-8.
 */
public class DBaseReader {
    private final FileChannel channel;
    private final DBaseHeader header;
    private final int[] offsets;
    private final long end;
    private final ByteBuffer record;
    private long nextPos;
    private long recordPos = -1;

    public DBaseReader(FileChannel channel) throws IOException {
        this.channel = channel;
        ByteBuffer buf = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        ShpReader.readFully(channel, buf, 0);
        int numRecords = buf.getInt(4);
        // Header and record lengths are unsigned 16-bit values, hence the mask; a header shorter
        // than 33 bytes leaves no room for a descriptor area after the fixed 32 bytes.
        int headerLength = buf.getShort(8) & 0xffff;
        int recordLength = buf.getShort(10) & 0xffff;
        if (headerLength < 33 || recordLength < 1) {
            throw new IOException("Not a dBase file");
        }
        ByteBuffer desc = ByteBuffer.allocate(headerLength - 32);
        ShpReader.readFully(channel, desc, 32);
        ArrayList<DBaseField> fields = new ArrayList<DBaseField>();
        // Each descriptor is 32 bytes long, and the loop stops at a 0x0d terminator byte or when
        // less than a full descriptor remains; the name takes up to 11 bytes and ends at the first
        // zero, the type is at byte 11, the length at 16 and the decimal count at 17.
        for (int p = 0; p + 32 <= desc.limit() && desc.get(p) != 0x0d; p += 32) {
            int n = 0;
            while (n < 11 && desc.get(p + n) != 0) {
                n++;
            }
            String name = new String(desc.array(), p, n, StandardCharsets.UTF_8).trim();
            fields.add(new DBaseField(name, (char) desc.get(p + 11), desc.get(p + 16) & 0xff,
                desc.get(p + 17) & 0xff));
        }
        header = new DBaseHeader(numRecords, headerLength, recordLength, fields);
        // field offsets inside a record, after the deletion flag
        offsets = new int[fields.size()];
        // With field lengths 10 and 5, the offsets come out as 1 and 11.
        int off = 1;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = off;
            off += fields.get(i).getLength();
        }
        record = ByteBuffer.allocate(recordLength);
        nextPos = headerLength;
        // Long arithmetic keeps the count times the length from overflowing an int; a truncated
        // file lowers end to its size, so next() stops early.
        end = Math.min((long) headerLength + (long) numRecords * recordLength, channel.size());
    }

    public DBaseHeader getHeader() {
        return header;
    }

    /**
     * Reads the next record; false after the last one.
     */
    public boolean next() throws IOException {
        // Rejects a position before the data area, for example one set through position(), and any
        // record that would run past end.
        if (nextPos < header.getHeaderLength() || nextPos + header.getRecordLength() > end) {
            return false;
        }
        record.clear();
        ShpReader.readFully(channel, record, nextPos);
        recordPos = nextPos;
        nextPos += header.getRecordLength();
        return true;
    }

    /** Byte position of the record last read. */
    public long getRecordPosition() {
        return recordPos;
    }

    /** Sets the byte position of the record the next call to next() reads. */
    public void position(long p) {
        nextPos = p;
    }

    public String getString(int field) {
        int len = header.getFields().get(field).getLength();
        return new String(record.array(), offsets[field], len, StandardCharsets.UTF_8).trim();
    }

    /**
     * Empty text gives 0; text that is not an integer, such as "12.5", is parsed as a double and
     * truncated to 12.
     */
    public long getLong(int field) {
        String s = getString(field);
        if (s.isEmpty()) {
            return 0;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return (long) Double.parseDouble(s);
        }
    }

    public float getFloat(int field) {
        String s = getString(field);
        return s.isEmpty() ? 0f : Float.parseFloat(s);
    }

    public double getDouble(int field) {
        String s = getString(field);
        return s.isEmpty() ? 0d : Double.parseDouble(s);
    }

    public void close() {
        IOUtil.close(channel);
    }
}
