package calnovan.io;

/**
 * A column of a table stream.<br>
 * Types: 13 and 15 geometry as WKB, 23 int, 24 long, 25 float, 26 double, 27 string, 28 bytes.
 */
public class XColumn {
    private String colName;
    private int type;

    public XColumn(String colName, int type) {
        this.colName = colName;
        this.type = type;
    }

    public String getColName() {
        return colName;
    }

    public int getType() {
        return type;
    }

    /**
     * The column definition for CREATE TABLE.
     */
    public String sql() {
        String sqlType;
        switch (type) {
        case 23:
            sqlType = "INTEGER";
            break;
        case 24:
            sqlType = "BIGINT";
            break;
        case 25:
            sqlType = "REAL";
            break;
        case 26:
            sqlType = "DOUBLE PRECISION";
            break;
        case 27:
            sqlType = "VARCHAR";
            break;
        case 13:
        case 15:
            sqlType = "GEOMETRY";
            break;
        default:
            sqlType = "BYTEA";
            break;
        }
        return QueryDB.quote(colName.toLowerCase()) + " " + sqlType;
    }
}
