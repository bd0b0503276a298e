/*
 * Tests the map image handlers against a local HTTP server started once for the class. On that
 * server, /tile returns fixed bytes, /missing returns 404, and any other path echoes its raw
 * query. GetOpenMap relays a tile or falls back to a bundled blank JPEG, while GetOpenMap2 falls
 * back to a transparent 256x256 PNG. GetProxyMap forwards BODY to its proxy URL as a query
 * parameter. The tests also cover refusals for an empty BODY or an unlisted host, saving an
 * uploaded image under the returned name, and FileCleaner removing only aged files.
 */
package calnovan.webservice.gmx.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import calnovan.TestSupport;
import calnovan.webservice.gmx.FileCleaner;
import calnovan.webservice.gmx.GmxMapServiceHandler;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class MapImageHandlersTest {
    /**
     * Started in startMapServer before any test and stopped in stopMapServer after all of them.
     */
    private static HttpServer server;
    private static String base;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startMapServer() throws Exception {
        TestSupport.initService();
        // Port 0 lets the system pick a free port, which base then records for the request URLs.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Echoing the raw query lets a proxy test see exactly how its parameters were encoded.
            byte[] body = (path.equals("/tile") ? "TILE-BYTES" : "proxied " + ex.getRequestURI().getRawQuery()).getBytes("UTF-8");
            ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopMapServer() {
        server.stop(0);
    }

    private MockHttpServletResponse call(GmxMapServiceHandler handler, MockHttpServletRequest req) throws Exception {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        handler.perform(TestSupport.params(req, tmp.getRoot()), req, resp);
        return resp;
    }

    @Test
    public void openMapRelaysTileOrServesBlankJpeg() throws Exception {
        GetOpenMap handler = new GetOpenMap();
        assertEquals("TILE-BYTES", call(handler, TestSupport.request(new byte[0], "BODY", base + "/tile")).getContentAsString());
        // On a 404 the answer must equal _blank.jpg byte for byte. FF D8 is the JPEG
        // start-of-image marker.
        byte[] blank = call(handler, TestSupport.request(new byte[0], "BODY", base + "/missing")).getContentAsByteArray();
        byte[] resource = getClass().getClassLoader().getResourceAsStream("calnovan/webservice/gmx/handler/_blank.jpg").readAllBytes();
        assertArrayEquals(resource, blank);
        assertEquals(0xFF, blank[0] & 0xFF);
        assertEquals(0xD8, blank[1] & 0xFF);
    }

    @Test
    public void openMap2ServesTransparentTileOnError() throws Exception {
        // An alpha byte of 0 at the centre pixel shows the fallback tile is fully transparent.
        byte[] png = call(new GetOpenMap2(), TestSupport.request(new byte[0], "BODY", base + "/missing")).getContentAsByteArray();
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(256, img.getWidth());
        assertEquals(256, img.getHeight());
        assertEquals(0, img.getRGB(128, 128) >>> 24);
    }

    @Test
    public void proxyMapFetchesBodyThroughProxy() throws Exception {
        // The proxy URL comes from the constructor, and the server echoes the query that reaches
        // it.
        GetProxyMap handler = new GetProxyMap(base + "/proxy");
        assertEquals("proxied BODY=tile-7-3", call(handler, TestSupport.request(new byte[0], "BODY", "tile-7-3")).getContentAsString());
        // a tile URL with its own query reaches the proxy whole, as the one BODY parameter
        assertEquals("proxied BODY=http%3A%2F%2Ft%2F7%2F3.png%3Fx%3D1%26y%3D2",
            call(handler, TestSupport.request(new byte[0], "BODY", "http://t/7/3.png?x=1&y=2")).getContentAsString());
    }

    @Test
    public void emptyBodyOrHostOffTheListIsRefused() throws Exception {
        // With no BODY, each handler writes the invalid-parameters text rather than throwing.
        GmxMapServiceHandler[] handlers = { new GetOpenMap(), new GetOpenMap2(), new GetProxyMap(base) };
        for (GmxMapServiceHandler handler : handlers) {
            assertEquals(" Invalid Request Parameters. ", call(handler, TestSupport.request(new byte[0])).getContentAsString());
        }
        // the tile server answers on 127.0.0.1 too, but only localhost is among openmap-hosts
        String offList = base.replace("localhost", "127.0.0.1") + "/tile";
        // Only the two open-map handlers fetch BODY's host directly, so only they are checked
        // against the host list.
        for (GmxMapServiceHandler handler : new GmxMapServiceHandler[] { new GetOpenMap(), new GetOpenMap2() }) {
            assertEquals(" Invalid Request Parameters. ", call(handler, TestSupport.request(new byte[0], "BODY", offList)).getContentAsString());
        }
    }

    @Test
    public void mapImageIsSavedUnderTheNameItAnswers() throws Exception {
        // The body begins with the PNG signature bytes. The handler answers a .png name, and the
        // file at that name under the root holds exactly these bytes.
        byte[] image = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        String name = call(new GetMapImage(), TestSupport.request(image)).getContentAsString();
        assertTrue(name.endsWith(".png"));
        assertArrayEquals(image, Files.readAllBytes(new File(tmp.getRoot(), name).toPath()));
    }

    @Test
    public void fileCleanerDeletesOnlyOldFiles() throws Exception {
        // old is backdated six minutes while fresh keeps the current time, so the cleaner has to
        // tell them apart by age.
        File old = tmp.newFile("old.png");
        File fresh = tmp.newFile("fresh.png");
        old.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000L);
        // Creating the cleaner starts its work on the folder. The loop waits up to 100 x 100 ms
        // (10 s) for old to go, and stop in finally ends the cleaner even when an assertion fails.
        FileCleaner cleaner = new FileCleaner(tmp.getRoot().getPath());
        try {
            for (int i = 0; i < 100 && old.exists(); i++) {
                Thread.sleep(100);
            }
            assertFalse(old.exists());
            assertTrue(fresh.exists());
        } finally {
            cleaner.stop();
        }
    }
}
