/*
 * Checks that each of the two servlets refuses to start when no licence file can be found. Each
 * init gets an empty mock config and must throw a ServletException whose message names the missing
 * license.jar.
 */
package calnovan.webservice.gmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import calnovan.servlet.CtrlServlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.junit.Test;
import org.springframework.mock.web.MockServletConfig;

public class LicenseTest {

    @Test
    public void bothServletsRefuseToStartWithoutLicenceFile() {
        for (HttpServlet servlet : new HttpServlet[] { new GmxMapService(), new CtrlServlet() }) {
            try {
                // If init returns normally, the servlet started without a licence, and fail ends
                // the test.
                servlet.init(new MockServletConfig());
                fail("init passed without calnovan.lic");
            } catch (ServletException e) {
                assertEquals("Can not find license.jar.", e.getMessage());
            }
        }
    }
}
