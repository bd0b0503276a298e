/*
 * Tests the shapefile handlers on a temp folder used as the file root. UploadShpFile unzips a
 * shapefile into a user folder and writes a .idx next to it. GetShpFile then answers a type value
 * or the features in a bbox as a ReadNet stream, reprojected when a .prm and a PARAM EPSG are
 * given. Other tests require that a zip entry, USR or FN stepping outside the folder makes the
 * upload, XLS upload, query and import handlers throw without writing anything. They also cover
 * upload errors, STATE and the XLS save path.
 */
package calnovan.webservice.gmx.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import calnovan.TestSupport;
import calnovan.io.ReadNet;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.io.WKBReader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ShpFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void init() throws Exception {
        TestSupport.initService();
    }

    /**
     * Runs one handler with the per-test temp folder as root and returns the mock response.
     */
    private MockHttpServletResponse call(GmxMapServiceHandler handler, byte[] body, String... params) throws Exception {
        MockHttpServletRequest req = TestSupport.request(body, params);
        MockHttpServletResponse resp = new MockHttpServletResponse();
        handler.perform(TestSupport.params(req, tmp.getRoot()), req, resp);
        return resp;
    }

    /** The rows of a GetShpFile answer as NAME:CNT:AREA, and the bounds of their geometries. */
    private static String rows(byte[] answer, Envelope bounds) throws Exception {
        // Column 6 must be the geometry. Columns 4 and 5 are read as a point that also counts
        // toward the bounds.
        ReadNet net = new ReadNet(Channels.newChannel(new ByteArrayInputStream(answer)));
        net.execute();
        assertEquals("_geometry", net.getColumns()[6].getColName());
        TreeSet<String> rows = new TreeSet<String>();
        while (net.next()) {
            rows.add(net.getString(0) + ":" + net.getInt(1) + ":" + net.getDouble(2));
            bounds.expandToInclude(net.getDouble(4), net.getDouble(5));
            bounds.expandToInclude(new WKBReader().read(net.getWKB(6)).getEnvelopeInternal());
        }
        return rows.toString();
    }

    @Test
    public void uploadIndexesAndQueryAnswersFeaturesInBbox() throws Exception {
        // Success carries an empty Value, and the upload leaves parcels.idx beside the shapefile
        // in u1.
        assertEquals("<UpShpFile><Result>success</Result><Value></Value></UpShpFile>", TestSupport.uploadParcels(tmp.getRoot()));
        assertTrue(new File(tmp.getRoot(), "u1/parcels.idx").exists());
        GetShpFile handler = new GetShpFile();
        // MODE TYP answers a single value, 6, instead of a row stream.
        assertEquals("6", call(handler, new byte[0], "USR", "u1", "FN", "parcels", "MODE", "TYP").getContentAsString().trim());

        Envelope bounds = new Envelope();
        // This bbox takes Beta and 북촌 Parcel but leaves Gamma out, whose shape starts at 128.3,
        // 38.3.
        byte[] answer = call(handler, new byte[0], "USR", "u1", "FN", "parcels",
            "MINX", "126", "MINY", "36", "MAXX", "127.5", "MAXY", "37.5").getContentAsByteArray();
        assertEquals("[Beta:7:0.25, 북촌 Parcel:12:0.21]", rows(answer, bounds));
        // An envelope of 126.1..127.3 by 36.1..37.3 shows that, with no PARAM, geometries come
        // back in the file's own degrees.
        assertEquals(new Envelope(126.1, 127.3, 36.1, 37.3), bounds);
    }

    @Test
    public void prmFileCarriesBboxAndFeaturesIntoParamEpsg() throws Exception {
        TestSupport.uploadParcels(tmp.getRoot());
        // The bbox is given in 3857 meters and must be turned back to 4326 for the lookup. The
        // answer is in meters.
        Files.write(new File(tmp.getRoot(), "u1/parcels.prm").toPath(), TestSupport.geoParam(4326).getBytes("UTF-8"));
        Envelope bounds = new Envelope();
        // 125.76 to 127.56 east, 35.9 to 37.53 north in EPSG:3857
        byte[] answer = call(new GetShpFile(), new byte[0], "USR", "u1", "FN", "parcels", "PARAM", TestSupport.param(3857),
            "MINX", "14000000", "MINY", "4290000", "MAXX", "14200000", "MAXY", "4510000").getContentAsByteArray();
        assertEquals("[Beta:7:0.25, 북촌 Parcel:12:0.21]", rows(answer, bounds));
        // The tolerance is 1 m. 126.1 east becomes about 14037387.8 in 3857, the same edge as the
        // 4326 test.
        assertEquals(14037387.8, bounds.getMinX(), 1);
        assertEquals(14170971.2, bounds.getMaxX(), 1);
        assertEquals(4314390.0, bounds.getMinY(), 1);
        assertEquals(4481005.8, bounds.getMaxY(), 1);
    }

    @Test
    public void zipEntryOutsideTheFolderIsRefused() throws Exception {
        // A zip whose only entry, ../x, would land beside the user folder instead of inside it.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("../x"));
            out.write(1);
        }
        // The upload must throw before writing, so no x may appear at the root.
        try {
            call(new UploadShpFile(), zip.toByteArray(), "USR", "u2", "FN", "x");
            fail("entry ../x was written");
        } catch (ServletException e) {
            assertTrue(e.getMessage().contains("outside of the target directory"));
        }
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void namesOutsideTheUserFolderAreRefused() throws Exception {
        TestSupport.uploadParcels(tmp.getRoot());
        File store = tmp.newFolder("store");
        byte[] zip = getClass().getResourceAsStream("/parcels.zip").readAllBytes();
        // Each row is handler, body and params, and each one escapes through USR or FN. From u2,
        // FN ../../u1/parcels climbs out of the folder to reach u1's parcels.
        Object[][] calls = {
            { new UploadShpFile(), zip, new String[] { "USR", "../u2", "FN", "parcels" } },
            { new UploadXlsFile(), zip, new String[] { "USR", "u1", "FN", "../book.xlsx" } },
            { new GetShpFile(), null, new String[] { "USR", "../u1", "FN", "parcels", "MODE", "TYP" } },
            { new GetShpFile(), null, new String[] { "USR", "u2", "FN", "../../u1/parcels", "MODE", "TYP" } },
            { new ImpShpFile(), null, new String[] { "MODE", "NET", "USR", "../u1", "FN", "parcels", "PARAM", TestSupport.param(4326) } } };
        for (Object[] c : calls) {
            MockHttpServletRequest req = TestSupport.request((byte[]) c[1], (String[]) c[2]);
            try {
                ((GmxMapServiceHandler) c[0]).perform(TestSupport.params(req, store), req, new MockHttpServletResponse());
                fail(c[0] + " took a name outside the user folder");
            } catch (Exception e) {
                assertTrue(e.getMessage(), e.getMessage().contains("outside of the target directory"));
            }
        }
        // Besides each exception, nothing may have been created: neither u2 nor book.xlsx.
        assertFalse(new File(tmp.getRoot(), "u2").exists());
        assertFalse(new File(store, "book.xlsx").exists());
    }

    @Test
    public void uploadErrorsAndState() throws Exception {
        // An empty body answers upload_error in the response, and STATE with no upload answers
        // STATE_NULL.
        assertEquals("<UpShpFile><Result>upload_error</Result><Value></Value></UpShpFile>",
            call(new UploadShpFile(), new byte[0], "FN", "parcels").getContentAsString());
        assertEquals("STATE_NULL", call(new UploadShpFile(), new byte[0], "MODE", "STATE").getContentAsString().trim());
    }

    @Test
    public void xlsFileIsSavedUnderUserFolder() throws Exception {
        // The bytes are stored exactly as sent, at USR/FN under the root.
        byte[] xls = { 'P', 'K', 3, 4, 9 };
        call(new UploadXlsFile(), xls, "USR", "u1", "FN", "book.xlsx");
        assertArrayEquals(xls, Files.readAllBytes(new File(tmp.getRoot(), "u1/book.xlsx").toPath()));
    }
}
