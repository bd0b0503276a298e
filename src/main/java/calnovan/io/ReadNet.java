/*
 * Decodes the big-endian table stream that WriteNet produces, read from a channel. execute() must
 * be called once first to read the header: the node and table names, the table type, the two EPSG
 * codes, and the column names and types. Each next() then reads one record marker and the values
 * of every column into a shared array, typed by column code, so the getters return values of the
 * current record only. A zero marker or the end of the stream ends the records.
 */
package calnovan.io;

import calnovan.utils.IOUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * Reads the table stream that WriteNet writes. Columns are 0-based.
 */
public class ReadNet {
    private DataInputStream in;
    private String nodeName;
    private String tblName;
    private int tblType;
    private int srcEPSG;
    private int tgtEPSG;
    private XColumn[] cols;
    private Object[] values;

    public ReadNet(ReadableByteChannel channel) {
        in = new DataInputStream(new BufferedInputStream(Channels.newInputStream(channel), 8192));
    }

    /**
     * Reads the header.
     */
    public void execute() throws IOException {
        nodeName = in.readUTF();
        tblName = in.readUTF();
        tblType = in.readInt();
        srcEPSG = in.readInt();
        tgtEPSG = in.readInt();
        // The column count sizes both cols and the values array that every record reuses.
        cols = new XColumn[in.readInt()];
        for (int i = 0; i < cols.length; i++) {
            cols[i] = new XColumn(in.readUTF(), in.readInt());
        }
        values = new Object[cols.length];
    }

    /**
     * Reads the next record; false at the end of the stream.
     */
    public boolean next() throws IOException {
        try {
            // Any marker other than 1, including the closing 0 that WriteNet writes, ends the
            // records, and so does a stream that ends before a marker.
            if (in.readByte() != 1) {
                return false;
            }
        } catch (EOFException e) {
            return false;
        }
        for (int i = 0; i < cols.length; i++) {
            // Codes 23 to 26 are fixed-size numbers; every other code, including strings and WKB,
            // is an int length followed by that many bytes.
            switch (cols[i].getType()) {
            case 23:
                values[i] = Integer.valueOf(in.readInt());
                break;
            case 24:
                values[i] = Long.valueOf(in.readLong());
                break;
            case 25:
                values[i] = Float.valueOf(in.readFloat());
                break;
            case 26:
                values[i] = Double.valueOf(in.readDouble());
                break;
            default:
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                values[i] = b;
                break;
            }
        }
        return true;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getTblName() {
        return tblName;
    }

    public int getTblType() {
        return tblType;
    }

    public int getTgtEPSG() {
        return tgtEPSG;
    }

    public XColumn[] getColumns() {
        return cols;
    }

    public int getInt(int col) {
        // The number getters convert from whatever numeric type was stored, so a long column read
        // with getInt keeps its low 32 bits.
        return ((Number) values[col]).intValue();
    }

    public long getLong(int col) {
        return ((Number) values[col]).longValue();
    }

    public float getFloat(int col) {
        return ((Number) values[col]).floatValue();
    }

    public double getDouble(int col) {
        return ((Number) values[col]).doubleValue();
    }

    public String getString(int col) throws IOException {
        // The bytes are decoded as UTF-8, the same encoding WriteNet uses for strings.
        return new String((byte[]) values[col], "UTF-8");
    }

    public byte[] getBytes(int col) {
        return (byte[]) values[col];
    }

    public byte[] getWKB(int col) {
        return (byte[]) values[col];
    }

    public void close() {
        IOUtil.close(in);
    }
}
