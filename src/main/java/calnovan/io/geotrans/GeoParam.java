/*
 * Parses a small XML document into one EPSG code kept in a public field, which GeoTrans reads to
 * build its transforms.
 */
package calnovan.io.geotrans;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Coordinate system parameter, read from XML such as
 * <code>&lt;GeoParam&gt;&lt;EPSG&gt;4326&lt;/EPSG&gt;&lt;/GeoParam&gt;</code>.
 */
public class GeoParam {
    public int epsg;

    public static GeoParam parseXML(String xml) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        GeoParam param = new GeoParam();
        // Takes the first EPSG element anywhere in the document; text that is not a number throws
        // NumberFormatException.
        param.epsg = Integer.parseInt(doc.getElementsByTagName("EPSG").item(0)
            .getTextContent().trim());
        return param;
    }
}
