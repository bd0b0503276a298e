package calnovan.geom.shp;

/**
 * An entry of the .shx file, in bytes: offset of the record header in the .shp
 * and length of the record content.
 */
public class ShpIndexRecord {
    private final long offset;
    private final long length;

    ShpIndexRecord(long offset, long length) {
        this.offset = offset;
        this.length = length;
    }

    public long getOffset() {
        return offset;
    }

    public long getLength() {
        return length;
    }
}
