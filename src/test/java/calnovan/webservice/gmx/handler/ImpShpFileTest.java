/*
 * Tests ImpShpFile loading features into PostGIS tables. In NET mode a shapefile uploaded under a
 * user folder is imported and reprojected to the EPSG given in PARAM. In FILE mode the request
 * body is a WriteNet stream. The class shares one JDBC connection that only inspects the results.
 * That connection is opened after the target tables are dropped and closed after all tests. A
 * second import into an existing table answers exist_table, which is why the tables are cleared up
 * front.
 */
package calnovan.webservice.gmx.handler;

import static org.junit.Assert.assertEquals;

import calnovan.TestSupport;
import calnovan.io.WriteNet;
import calnovan.io.XColumn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKBWriter;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ImpShpFileTest {
    /**
     * Opened in init and closed in close; used only to read back imported rows.
     */
    private static Connection db;

    /**
     * A fresh folder per test, passed as the file root under which the handler looks up user
     * folders.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void init() throws Exception {
        TestSupport.initService();
        db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/gmx", "gmx", "gmx");
        try (Statement st = db.createStatement()) {
            // "imp-order" is quoted because the third test expects the hyphenated, lowercased name
            // the import creates.
            st.execute("DROP TABLE IF EXISTS public.imp_parcels, public.imp_stream, public.\"imp-order\"");
        }
    }

    @AfterClass
    public static void close() throws Exception {
        db.close();
    }

    /**
     * Runs a fresh ImpShpFile with the temp folder as root and returns the trimmed response text.
     */
    private String call(byte[] body, String... params) throws Exception {
        MockHttpServletRequest req = TestSupport.request(body, params);
        MockHttpServletResponse resp = new MockHttpServletResponse();
        new ImpShpFile().perform(TestSupport.params(req, tmp.getRoot()), req, resp);
        return resp.getContentAsString().trim();
    }

    /**
     * Turns each row into |-separated getString values ending in a newline. PostgreSQL text forms
     * therefore appear as is, for example t for a true boolean.
     */
    private static String rows(String sql) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(rs.getString(i)).append(i < rs.getMetaData().getColumnCount() ? "|" : "\n");
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void netImportsStoredShapefileIntoParamEpsg() throws Exception {
        // Puts parcels into u1 and writes a .prm with 4326 as the file's EPSG, so PARAM 3857 asks
        // the import to reproject.
        TestSupport.uploadParcels(tmp.getRoot());
        Files.write(new File(tmp.getRoot(), "u1/parcels.prm").toPath(), TestSupport.geoParam(4326).getBytes("UTF-8"));
        String[] params = { "MODE", "NET", "USR", "u1", "FN", "parcels", "TBL", "public.imp_parcels", "NODE", "gis",
            "PARAM", TestSupport.param(3857) };
        // Value is the number of imported features, here 3.
        assertEquals("<ImpShpFile><Result>success</Result><Value>3</Value></ImpShpFile>", call(new byte[0], params));
        // the label point lies in its polygon; the first vertex, taken back to 4326, is the shapefile's
        assertEquals("북촌 Parcel|12|0.21|3857|t|POINT(126.1 36.1)\n"
            + "Beta|7|0.25|3857|t|POINT(126.8 36.8)\n"
            + "Gamma|1234|0.125|3857|t|POINT(128.3 38.3)\n",
            rows("SELECT name, cnt, area, ST_SRID(_geometry), ST_Intersects(_geometry, ST_SetSRID(ST_MakePoint(_annox, _annoy), 3857)),"
                + " ST_AsText(ST_Transform(ST_PointN(ST_ExteriorRing(ST_GeometryN(_geometry, 1)), 1), 4326), 6)"
                + " FROM public.imp_parcels ORDER BY _gid"));
        // Running the same import again leaves the table as it is and answers exist_table with the
        // table name.
        assertEquals("<ImpShpFile><Result>exist_table</Result><Value>public.imp_parcels</Value></ImpShpFile>", call(new byte[0], params));
    }

    @Test
    public void fileImportsStreamWithEachValueInItsColumn() throws Exception {
        // The FILE body is a WriteNet header naming node, table, 4326 both ways and the columns,
        // then one execute per row. close finishes the stream before toByteArray is taken.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        WriteNet wn = new WriteNet(Channels.newChannel(body));
        wn.sendHeader("gis", "public.imp_stream", 1, 4326, 4326, new XColumn[] { new XColumn("name", 27),
            new XColumn("cnt", 23), new XColumn("_gid", 24), new XColumn("_annox", 26), new XColumn("_annoy", 26),
            new XColumn("_geometry", 13) });
        GeometryFactory gf = new GeometryFactory();
        for (int i = 1; i <= 2; i++) {
            wn.setString(0, "p" + i);
            wn.setLong(1, 10 * i);
            // Both rows send _gid 99, and the import still answers success with two rows.
            wn.setLong(2, 99);
            wn.setDouble(3, i + 0.5);
            wn.setDouble(4, i + 0.25);
            wn.setBytes(5, new WKBWriter().write(gf.createPoint(new org.locationtech.jts.geom.Coordinate(i, -i))));
            wn.execute();
        }
        wn.close();
        // CNT gives the row count the body holds, matching the two execute calls.
        assertEquals("<ImpShpFile><Result>success</Result><Value>2</Value></ImpShpFile>",
            call(body.toByteArray(), "MODE", "FILE", "CNT", "2"));
        // _annox and _annoy come back with four decimals, so 1.5 reads as 1.5000. The WKB points
        // arrive as POINT(1 -1) and POINT(2 -2).
        assertEquals("p1|10|1.5000|1.2500|POINT(1 -1)\np2|20|2.5000|2.2500|POINT(2 -2)\n",
            rows("SELECT name, cnt, _annox, _annoy, ST_AsText(_geometry) FROM public.imp_stream ORDER BY _gid"));
    }

    @Test
    public void tableAndColumnNamesAreTakenAsNames() throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        WriteNet wn = new WriteNet(Channels.newChannel(body));
        // The query below finds this table as public."imp-order" and the column as "order".
        // Mixed-case, hyphenated and reserved names are therefore lowercased and kept as quoted
        // identifiers.
        wn.sendHeader("gis", "public.Imp-Order", 1, 4326, 4326, new XColumn[] { new XColumn("Order", 27),
            new XColumn("_annox", 26), new XColumn("_annoy", 26), new XColumn("_geometry", 13) });
        wn.setString(0, "first");
        wn.setDouble(1, 3);
        wn.setDouble(2, 4);
        wn.setBytes(3, new WKBWriter().write(new GeometryFactory().createPoint(new org.locationtech.jts.geom.Coordinate(3, 4))));
        wn.execute();
        wn.close();
        assertEquals("<ImpShpFile><Result>success</Result><Value>1</Value></ImpShpFile>",
            call(body.toByteArray(), "MODE", "FILE", "CNT", "1"));
        assertEquals("first|POINT(3 4)\n", rows("SELECT \"order\", ST_AsText(_geometry) FROM public.\"imp-order\""));
    }

    @Test
    public void stateWithoutImportIsStateNull() throws Exception {
        // With no import started, STATE answers STATE_NULL.
        assertEquals("STATE_NULL", call(new byte[0], "MODE", "STATE"));
    }
}
