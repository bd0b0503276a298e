/*
 * Maps the integer geometry type codes to their type names, and any code other than the four
 * listed falls back to the generic name GEOMETRY.
 */
package calnovan.geom;

/**
 * Geometry type codes (the WKB type numbers) and their PostGIS names.
 */
public final class TypeDef {
    public static final int POINT = 1;
    public static final int MULTIPOINT = 4;
    public static final int MULTILINESTRING = 5;
    public static final int MULTIPOLYGON = 6;

    private TypeDef() {
    }

    /**
     * Unknown codes, including the 0 that ShpDataStore returns for unsupported shape types, give
     * GEOMETRY.
     */
    public static String asString(int geomType) {
        switch (geomType) {
        case POINT:
            return "POINT";
        case MULTIPOINT:
            return "MULTIPOINT";
        case MULTILINESTRING:
            return "MULTILINESTRING";
        case MULTIPOLYGON:
            return "MULTIPOLYGON";
        default:
            return "GEOMETRY";
        }
    }
}
