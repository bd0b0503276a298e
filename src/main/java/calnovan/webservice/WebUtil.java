/*
 * Static helpers for the servlets: they copy request parameters into a map or a log text, write
 * plain-text or XML replies in UTF-8, and check URLs against a host list. Both reply methods go
 * through one private write that tries the output stream first and falls back to the writer.
 */
package calnovan.webservice;

import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request and response helpers.
 */
public final class WebUtil {

    private WebUtil() {
    }

    /**
     * The request parameters, each with its first value.
     */
    public static HashMap toMap(HttpServletRequest req) {
        HashMap<String, String> map = new HashMap<String, String>();
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // getParameter gives only the first value of a repeated parameter, so later values are
            // not in the map.
            map.put(name, req.getParameter(name));
        }
        return map;
    }

    /**
     * Writes the message to the client; failures are ignored.
     */
    public static void sendError(HttpServletResponse resp, String msg) {
        write(resp, "text/plain; charset=UTF-8", msg);
    }

    /**
     * Writes the XML as given, with no XML declaration added.
     */
    public static void sendNoneHeaderXML(HttpServletResponse resp, String xml) {
        write(resp, "text/xml; charset=UTF-8", xml);
    }

    private static void write(HttpServletResponse resp, String contentType, String text) {
        try {
            // The content type is set only while the response is uncommitted; once it is
            // committed, the text is still written.
            if (!resp.isCommitted()) {
                resp.setContentType(contentType);
            }
            OutputStream out = resp.getOutputStream();
            out.write(text.getBytes("UTF-8"));
            out.flush();
        } catch (IllegalStateException e) {
            try {
                resp.getWriter().write(text);
                resp.getWriter().flush();
            } catch (Exception ex) {
            }
        } catch (Exception e) {
        }
    }

    public static String dumpParam(HttpServletRequest req) {
        StringBuilder sb = new StringBuilder("Request from ").append(getRemote(req)).append(" : ")
            .append(req.getRequestURI());
        Enumeration names = req.getParameterNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            sb.append("\r\n  ").append(name).append(" = ").append(req.getParameter(name));
        }
        return sb.toString();
    }

    public static String getRemote(HttpServletRequest req) {
        return req.getRemoteAddr();
    }

    /**
     * Whether the URL is http or https on one of the hosts, a comma-separated list.
     */
    public static boolean isAllowedUrl(String url, String hosts) {
        try {
            URL u = new URL(url);
            // A null host list or any scheme but http and https returns false, and a string that
            // is not a URL ends in the catch with false as well.
            if (hosts != null && (u.getProtocol().equals("http") || u.getProtocol().equals("https"))) {
                for (String host : hosts.split(",")) {
                    if (host.trim().equalsIgnoreCase(u.getHost())) {
                        return true;
                    }
                }
            }
        } catch (MalformedURLException e) {
        }
        return false;
    }

    public static String removeCRLF(String s) {
        // Removes every CR and LF wherever they occur, so a, CR, LF, b becomes ab.
        return s.replace("\r", "").replace("\n", "");
    }

    public static String appendCRLF(String s) {
        return s + "\r\n";
    }
}
