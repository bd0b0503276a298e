/*
 * Splits a request line on semicolons into KEY=value pairs and builds a Request from them. Keys
 * are trimmed and upper-cased, and a later duplicate overwrites an earlier one. NODE, TBL and four
 * comma-separated BBOX numbers are required, or a ServiceException is thrown. Any TYPE other than
 * SELECT, in any case, becomes 0.
 */
package calnovan.io;

import calnovan.service.ServiceException;

import java.util.HashMap;

/**
 * Parses a one-line request: <code>NODE=gis;TYPE=SELECT;TBL=public.parcels;BBOX=minx,miny,maxx,maxy</code>.
 */
public class RequestParser {
    private HashMap<String, String> fields = new HashMap<String, String>();

    /**
     * Passing null creates a fresh parser; a supplied parser reuses its field map, which read()
     * clears first.
     */
    public static Request parse(String line, RequestParser parser) throws ServiceException {
        return (parser == null ? new RequestParser() : parser).read(line);
    }

    private Request read(String line) throws ServiceException {
        fields.clear();
        for (String part : line.split(";")) {
            int eq = part.indexOf('=');
            // eq > 0 skips parts without '=' and parts with an empty key such as "=x".
            if (eq > 0) {
                fields.put(part.substring(0, eq).trim().toUpperCase(), part.substring(eq + 1).trim());
            }
        }
        String node = fields.get("NODE");
        String tbl = fields.get("TBL");
        // String.valueOf turns a missing BBOX into the text "null", which splits into one element
        // and fails the length check.
        String[] box = String.valueOf(fields.get("BBOX")).split(",");
        if (node == null || tbl == null || box.length != 4) {
            throw new ServiceException("Invalid Request. " + line);
        }
        int type = "SELECT".equalsIgnoreCase(fields.get("TYPE")) ? Request.SELECT : 0;
        double[] bbox = new double[4];
        try {
            for (int i = 0; i < 4; i++) {
                bbox[i] = Double.parseDouble(box[i].trim());
            }
        } catch (NumberFormatException e) {
            throw new ServiceException("Invalid Request. " + line);
        }
        return new Request(node, type, tbl, bbox);
    }
}
