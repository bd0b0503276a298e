package calnovan.io;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * Writes a table stream, big-endian:<br>
 * header: node name, table name (each a writeUTF), int table type, int source EPSG, int target EPSG,
 * int column count, then for each column its name (writeUTF) and int type;<br>
 * each record: byte 1, then a value for each column: 23 int, 24 long, 25 float, 26 double,
 * 27 string and 13, 15, 28 bytes as an int length and the bytes (strings in UTF-8);<br>
 * end: byte 0.
 */
public class WriteNet {
    private DataOutputStream out;
    private XColumn[] cols;
    private Object[] values;
    private boolean closed;

    public WriteNet(WritableByteChannel channel) {
        setChannel(channel);
    }

    protected WriteNet() {
    }

    protected void setChannel(WritableByteChannel channel) {
        out = new DataOutputStream(new BufferedOutputStream(Channels.newOutputStream(channel), 8192));
        closed = false;
    }

    public void sendHeader(String nodeName, String tblName, int tblType, int srcEPSG, int tgtEPSG,
            XColumn[] cols) throws IOException {
        this.cols = cols;
        this.values = new Object[cols.length];
        out.writeUTF(nodeName);
        out.writeUTF(tblName);
        out.writeInt(tblType);
        out.writeInt(srcEPSG);
        out.writeInt(tgtEPSG);
        out.writeInt(cols.length);
        for (int i = 0; i < cols.length; i++) {
            out.writeUTF(cols[i].getColName());
            out.writeInt(cols[i].getType());
        }
    }

    public void setLong(int col, long v) {
        values[col] = Long.valueOf(v);
    }

    public void setDouble(int col, double v) {
        values[col] = Double.valueOf(v);
    }

    public void setFloat(int col, float v) {
        values[col] = Float.valueOf(v);
    }

    public void setString(int col, String v) {
        values[col] = v;
    }

    public void setBytes(int col, byte[] v) {
        values[col] = v;
    }

    /**
     * Writes the values set since the last record; a value not set is written as 0 or empty.
     */
    public void execute() throws IOException {
        out.writeByte(1);
        for (int i = 0; i < cols.length; i++) {
            Object v = values[i];
            Number n = v instanceof Number ? (Number) v : Integer.valueOf(0);
            switch (cols[i].getType()) {
            case 23:
                out.writeInt(n.intValue());
                break;
            case 24:
                out.writeLong(n.longValue());
                break;
            case 25:
                out.writeFloat(n.floatValue());
                break;
            case 26:
                out.writeDouble(n.doubleValue());
                break;
            default:
                byte[] b = v instanceof byte[] ? (byte[]) v
                    : v == null ? new byte[0] : v.toString().getBytes("UTF-8");
                out.writeInt(b.length);
                out.write(b);
                break;
            }
            values[i] = null;
        }
    }

    /**
     * Ends the stream and flushes it; a second call does nothing.
     */
    public void close() throws IOException {
        if (!closed) {
            closed = true;
            out.writeByte(0);
            out.flush();
        }
    }
}
