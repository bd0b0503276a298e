/*
 * Keeps what DBaseReader parses from a .dbf header: the declared record count, the header and
 * record lengths in bytes, and the field descriptors in file order.
 */
package calnovan.geom.shp;

import java.util.ArrayList;

/**
 * The header of a dBase file: record count, lengths and fields.
 */
public class DBaseHeader {
    private final int numRecords;
    private final int headerLength;
    private final int recordLength;
    private final ArrayList<DBaseField> fields;

    /**
     * The constructor is package-private, so only code in this package, such as DBaseReader,
     * builds a header.
     */
    DBaseHeader(int numRecords, int headerLength, int recordLength, ArrayList<DBaseField> fields) {
        this.numRecords = numRecords;
        this.headerLength = headerLength;
        this.recordLength = recordLength;
        this.fields = fields;
    }

    public int getNumRecords() {
        return numRecords;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public int getRecordLength() {
        return recordLength;
    }

    public ArrayList<DBaseField> getFields() {
        return fields;
    }
}
