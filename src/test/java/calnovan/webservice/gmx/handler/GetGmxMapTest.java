/*
 * Runs GetGmxMap end to end against a PostGIS table of three points. Class setup creates the
 * table, then starts GmxRemoteHost on port 19090 in a daemon thread and waits until the port
 * accepts connections. Each call deflates a request line, runs the handler on a mock request, and
 * decodes the ReadNet answer into sorted row keys. The NODE parameter picks the embedded engine,
 * the remote host, or a web node, which a throwaway HTTP server on 19091 plays. Errors are
 * expected as text in the response body, not as exceptions.
 */
package calnovan.webservice.gmx.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import calnovan.TestSupport;
import calnovan.io.ReadNet;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.Channels;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.TreeSet;
import java.util.zip.DeflaterOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class GetGmxMapTest {
    /**
     * The BBOX 0,0,10,10 takes the points (1,1) and (5,5) and leaves (50,50) out, so two rows are
     * expected. The line ends in CRLF because the remote host reads one line per connection.
     */
    private static final String SELECT = "NODE=gis;TYPE=SELECT;TBL=public.gmx_points;BBOX=0,0,10,10\r\n";

    @BeforeClass
    public static void createTable() throws Exception {
        TestSupport.initService();
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/gmx", "gmx", "gmx");
                Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS public.gmx_points");
            st.execute("CREATE TABLE public.gmx_points (name VARCHAR, cnt INTEGER, _gid SERIAL PRIMARY KEY,"
                + " _geometry GEOMETRY(POINT, 4326))");
            st.execute("INSERT INTO public.gmx_points (name, cnt, _geometry) VALUES"
                + " ('a', 1, ST_SetSRID(ST_MakePoint(1, 1), 4326)), ('b', 2, ST_SetSRID(ST_MakePoint(5, 5), 4326)),"
                + " ('c', 3, ST_SetSRID(ST_MakePoint(50, 50), 4326))");
        }
        // The remote node runs inside this JVM with the test config. As a daemon thread, its
        // endless accept loop cannot keep the JVM alive after the tests.
        Thread host = new Thread(() -> {
            try {
                remotehost.GmxRemoteHost.main(new String[] { "19090", "src/test/resources/gmx-web-service.xml" });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        host.setDaemon(true);
        host.start();
        // Tries up to 50 times, 100 ms apart (about 5 s), until the port accepts a connection. If
        // it never does, the loop simply ends, and the remote assertion fails later.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("localhost", 19090)) {
                break;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * Closing the DeflaterOutputStream in try-with-resources finishes the deflate stream. Without
     * that, toByteArray would return truncated data.
     */
    private static byte[] zip(String s) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
            z.write(s.getBytes("UTF-8"));
        }
        return out.toByteArray();
    }

    /**
     * Runs one fresh GetGmxMap on a mock request built from the body and name/value pairs, with
     * the current directory as file root.
     */
    private static MockHttpServletResponse call(byte[] body, String... params) throws Exception {
        MockHttpServletResponse resp = new MockHttpServletResponse();
        MockHttpServletRequest req = TestSupport.request(body, params);
        new GetGmxMap().perform(TestSupport.params(req, new File(".")), req, resp);
        return resp;
    }

    /**
     * execute reads the answer header before next walks the rows, and the target EPSG must be
     * 4326. Rows go into a TreeSet so their order does not matter. For example, name a with cnt 1
     * and a 21-byte geometry gives the key a1:21.
     */
    private static String names(byte[] answer) throws Exception {
        ReadNet net = new ReadNet(Channels.newChannel(new ByteArrayInputStream(answer)));
        net.execute();
        assertEquals(4326, net.getTgtEPSG());
        TreeSet<String> rows = new TreeSet<String>();
        while (net.next()) {
            // The geometry is the last column. A 2D point in WKB takes 21 bytes: 1 byte order, 4
            // type, and two 8-byte doubles.
            rows.add(net.getString(0) + net.getInt(1) + ":" + net.getBytes(net.getColumns().length - 1).length);
        }
        return rows.toString();
    }

    /**
     * The timeout bounds the test if the remote round trip hangs.
     */
    @Test(timeout = 30000)
    public void embeddedAndRemoteHostAnswerTheRowsInTheBbox() throws Exception {
        // Identical rows from the embedded node and from the host on 19090 show that both paths
        // run the same query.
        assertEquals("[a1:21, b2:21]", names(call(zip(SELECT), "NODE", "local").getContentAsByteArray()));
        assertEquals("[a1:21, b2:21]", names(call(zip(SELECT), "NODE", "remote").getContentAsByteArray()));
    }

    @Test
    public void remoteWebGetsTheBodyAndItsAnswerComesBack() throws Exception {
        String[] seen = new String[1];
        byte[][] got = new byte[1][];
        // The server records the query string and raw body it receives and answers a fixed text,
        // which the handler must relay unchanged.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 19091), 0);
        server.createContext("/remote", ex -> {
            seen[0] = ex.getRequestURI().getQuery();
            got[0] = ex.getRequestBody().readAllBytes();
            byte[] body = "far answer".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            byte[] body = zip(SELECT);
            assertEquals("far answer", call(body, "NODE", "web").getContentAsString());
            // The body reaches the far node still deflated and byte for byte. The query names the
            // service and the node far.
            assertEquals("SVC=GetGmxMap&NODE=far", seen[0]);
            assertArrayEquals(body, got[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void errorsAreWrittenToTheClient() throws Exception {
        // With no NODE the request is invalid, and an unknown node is named in the message. A
        // request line for node other is not served by the local engine.
        assertEquals(" Invalid Request Parameters. ", call(zip(SELECT)).getContentAsString());
        assertEquals(" Invalid Node Handler nowhere", call(zip(SELECT), "NODE", "nowhere").getContentAsString());
        assertEquals("local: EmbededServerNode UnAvailable.",
            call(zip(SELECT.replace("gis", "other")), "NODE", "local").getContentAsString());
    }
}
