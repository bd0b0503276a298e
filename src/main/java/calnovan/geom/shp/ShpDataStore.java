package calnovan.geom.shp;

import calnovan.geom.TypeDef;
import calnovan.io.XColumn;

/**
 * Maps shapefile types and dBase fields to the service's geometry and column types.
 */
public final class ShpDataStore {

    private ShpDataStore() {
    }

    /**
     * The TypeDef geometry type of a shapefile shape type, 0 if unsupported.
     */
    public static int geomType(int shpType) {
        switch (shpType) {
        case 1:
        case 11:
        case 21:
            return TypeDef.POINT;
        case 8:
        case 18:
        case 28:
            return TypeDef.MULTIPOINT;
        case 3:
        case 13:
        case 23:
            return TypeDef.MULTILINESTRING;
        case 5:
        case 15:
        case 25:
            return TypeDef.MULTIPOLYGON;
        default:
            return 0;
        }
    }

    /**
     * The column for a dBase field: 26 double, 23 int, 24 long or 27 string.
     */
    public static XColumn getXColumn(DBaseField field) {
        char t = Character.toUpperCase(field.getType());
        int type;
        if ((t == 'N' || t == 'F') && field.getDecimalCount() > 0) {
            type = 26;
        } else if (t == 'N') {
            type = field.getLength() < 10 ? 23 : 24;
        } else {
            type = 27;
        }
        return new XColumn(field.getName(), type);
    }
}
