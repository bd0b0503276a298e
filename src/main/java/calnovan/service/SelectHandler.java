/*
 * Answers a map query on the embedded engine. It looks up the table's SRID and geometry type in
 * geometry_columns, selects the rows whose _geometry meets the request bbox, and streams them to
 * DataOutput as a header followed by one record per row. Both statements run on one pooled
 * connection, which the finally block hands back; the statements created so far are cleaned up
 * there even when a step throws. The geometry goes out as WKB in a column that keeps the name
 * _geometry, and each other column's SQL type is mapped to a numeric stream type code.
 */
package calnovan.service;

import calnovan.geom.TypeDef;
import calnovan.io.DataOutput;
import calnovan.io.QueryDB;
import calnovan.io.Request;
import calnovan.io.XColumn;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;

/**
 * SELECT: the rows of a table whose _geometry meets the bbox, _geometry as WKB.
 */
public class SelectHandler implements ServiceHandler {

    @Override
    public void perform(Request req, DataOutput out, LogSession session) throws Exception {
        DBPoolManager manager = DBPoolManager.getManager();
        DBConnection conn = null;
        QueryDB meta = null;
        QueryDB db = null;
        try {
            conn = manager.getConnection(req.getNodeName());
            // The table name is lower-cased and split at dots: Roads.Main gives schema roads and
            // table main, a bare main uses schema public, and with more than one dot the first and
            // last parts are used.
            String[] name = req.getTable().toLowerCase().split("\\.");
            String schema = name.length > 1 ? name[0] : "public";
            String tbl = name[name.length - 1];
            meta = new QueryDB(conn.connection(), "SELECT srid, type FROM geometry_columns"
                + " WHERE f_table_schema=? AND f_table_name=? AND f_geometry_column='_geometry'");
            meta.setString(1, schema);
            meta.setString(2, tbl);
            ResultSet mrs = meta.getStatement().executeQuery();
            // A table with no geometry_columns row for a column named _geometry is not served.
            if (!mrs.next()) {
                throw new ServiceException("No such map table: " + req.getTable());
            }
            int srid = mrs.getInt(1);
            int tblType = 0;
            // The type text is matched ignoring case against four TypeDef names; any other type
            // leaves tblType at 0.
            for (int t : new int[] { TypeDef.POINT, TypeDef.MULTIPOINT, TypeDef.MULTILINESTRING, TypeDef.MULTIPOLYGON }) {
                if (TypeDef.asString(t).equalsIgnoreCase(mrs.getString(2))) {
                    tblType = t;
                }
            }
            // Schema and table are quoted into the SQL because identifiers cannot be bound; the
            // five placeholders are the bbox and the SRID, so the envelope is built in the table's
            // own system.
            db = new QueryDB(conn.connection(), "SELECT t.*, ST_AsBinary(t._geometry) AS _wkb FROM "
                + QueryDB.quote(schema) + "." + QueryDB.quote(tbl) + " t WHERE ST_Intersects(t._geometry, ST_MakeEnvelope(?, ?, ?, ?, ?))");
            // The first four bbox values fill parameters 1 to 4 in order, which ST_MakeEnvelope
            // reads as xmin, ymin, xmax and ymax.
            double[] bbox = req.getBBox();
            for (int i = 0; i < 4; i++) {
                db.setDouble(i + 1, bbox[i]);
            }
            db.setInt(5, srid);
            ResultSet rs = db.getStatement().executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            ArrayList<XColumn> cols = new ArrayList<XColumn>();
            ArrayList<Integer> index = new ArrayList<Integer>();
            // The raw _geometry column is skipped, and index keeps each kept column's JDBC
            // position because the skip shifts them: with columns id, _geometry, name, _wkb,
            // stream columns 0, 1 and 2 read result columns 1, 3 and 4.
            for (int i = 1; i <= md.getColumnCount(); i++) {
                String col = md.getColumnName(i);
                if (!col.equals("_geometry")) {
                    // The _wkb column is renamed _geometry with type 13, which takes the bytes
                    // branch when rows are written.
                    cols.add(col.equals("_wkb") ? new XColumn("_geometry", 13) : new XColumn(col, typeOf(md.getColumnType(i))));
                    index.add(Integer.valueOf(i));
                }
            }
            // The same SRID is passed for two of the header's arguments.
            out.sendHeader(req.getNodeName(), req.getTable(), tblType, srid, srid, cols.toArray(new XColumn[cols.size()]));
            int rows = 0;
            while (rs.next()) {
                for (int k = 0; k < cols.size(); k++) {
                    int i = index.get(k).intValue();
                    // Ints and longs both go out as long, floats and doubles as double; an SQL
                    // NULL in these columns reads as 0 from getLong or getDouble.
                    switch (cols.get(k).getType()) {
                    case 23:
                    case 24:
                        out.setLong(k, rs.getLong(i));
                        break;
                    case 25:
                    case 26:
                        out.setDouble(k, rs.getDouble(i));
                        break;
                    case 27:
                        out.setString(k, rs.getString(i));
                        break;
                    // Type 28 and the geometry's 13 land here and are sent as raw bytes.
                    default:
                        out.setBytes(k, rs.getBytes(i));
                        break;
                    }
                }
                out.execute();
                rows++;
            }
            // The output is closed only after the last row; when an exception is thrown, close is
            // skipped and the error passes to the caller.
            out.close();
            if (session != null) {
                // session is null unless every request is logged; then the row count is added to
                // its lines.
                session.append("ROWS= " + rows);
            }
        } finally {
            if (meta != null) {
                meta.cleanUp();
            }
            if (db != null) {
                db.cleanUp();
            }
            // conn is still null when getConnection failed, and freeConnection ignores null.
            manager.freeConnection(conn, req.getNodeName());
        }
    }

    /**
     * Maps JDBC types to stream codes: INTEGER and SMALLINT 23, BIGINT 24, REAL 25, DOUBLE, FLOAT,
     * NUMERIC and DECIMAL 26, BINARY and VARBINARY 28, and any other type, text and dates
     * included, 27, so it is read with getString.
     */
    private static int typeOf(int sqlType) {
        switch (sqlType) {
        case Types.INTEGER:
        case Types.SMALLINT:
            return 23;
        case Types.BIGINT:
            return 24;
        case Types.REAL:
            return 25;
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return 26;
        case Types.BINARY:
        case Types.VARBINARY:
            return 28;
        default:
            return 27;
        }
    }
}
