/*
 * Holds one immutable dBase column descriptor as parsed from the file header: its name, its
 * one-character type code, its width in bytes and its decimal count.
 */
package calnovan.geom.shp;

/**
 * A field descriptor of a dBase file.
 */
public class DBaseField {
    private final String name;
    private final char type;
    /**
     * This is the width of the field in every record, in bytes, and DBaseReader adds these widths
     * up to place each field.
     */
    private final int length;
    private final int decimalCount;

    public DBaseField(String name, char type, int length, int decimalCount) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.decimalCount = decimalCount;
    }

    public String getName() {
        return name;
    }

    public char getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getDecimalCount() {
        return decimalCount;
    }
}
