package calnovan;

import calnovan.service.web.WebService;
import calnovan.webservice.WebUtil;
import calnovan.webservice.gmx.handler.UploadShpFile;

import java.io.File;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Calls handlers as GmxMapService.dispatch does, behind the licence check.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Reads the test gmx-web-service.xml, as both servlets' init does. */
    public static void initService() throws Exception {
        WebService.get().init(new File("src/test/resources/gmx-web-service.xml").getAbsolutePath());
    }

    /** A request with the body and the parameters given as name, value, name, value ... */
    public static MockHttpServletRequest request(byte[] body, String... params) {
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/GmxMapService");
        req.setContent(body);
        for (int i = 0; i < params.length; i += 2) {
            req.addParameter(params[i], params[i + 1]);
        }
        return req;
    }

    /** Uploads parcels.zip (three polygons in EPSG:4326) as FN=parcels of USR=u1 into the store dir. */
    public static String uploadParcels(File store) throws Exception {
        byte[] zip = TestSupport.class.getResourceAsStream("/parcels.zip").readAllBytes();
        MockHttpServletRequest req = request(zip, "USR", "u1", "FN", "parcels");
        MockHttpServletResponse resp = new MockHttpServletResponse();
        new UploadShpFile().perform(params(req, store), req, resp);
        return resp.getContentAsString();
    }

    /** PARAM for the EPSG code: Base64 of the URL-encoded GeoParam XML. */
    public static String param(int epsg) throws Exception {
        return Base64.getEncoder().encodeToString(URLEncoder.encode(geoParam(epsg), "UTF-8").getBytes("UTF-8"));
    }

    public static String geoParam(int epsg) {
        return "<GeoParam><EPSG>" + epsg + "</EPSG></GeoParam>";
    }

    /** The parameters that dispatch hands to a handler, with dir as temp, WEB-INF and shapefile store,
     * and localhost among the tile hosts. */
    public static HashMap params(MockHttpServletRequest req, File dir) {
        HashMap map = WebUtil.toMap(req);
        map.put("TEMP_PATH", dir.getPath() + File.separator);
        map.put("WEB_INF_REALPATH", dir.getPath() + File.separator);
        map.put("MGR-NODE", "gis");
        map.put("MGR-EPSG", "4326");
        map.put("SHP-STORE-PATH", dir.getPath());
        map.put("OPENMAP-HOSTS", "tiles.example, localhost");
        return map;
    }
}
