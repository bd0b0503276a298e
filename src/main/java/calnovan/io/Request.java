package calnovan.io;

/**
 * A parsed map request: the database node, the request type, the table and the bbox.
 */
public class Request {
    public static final int SELECT = 1;

    private String nodeName;
    private int type;
    private String table;
    private double[] bbox;

    Request(String nodeName, int type, String table, double[] bbox) {
        this.nodeName = nodeName;
        this.type = type;
        this.table = table;
        this.bbox = bbox;
    }

    public static String getTypeName(int type) {
        return type == SELECT ? "SELECT" : "UNKNOWN";
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getType() {
        return type;
    }

    public String getTable() {
        return table;
    }

    /**
     * minx, miny, maxx, maxy.
     */
    public double[] getBBox() {
        return bbox;
    }

    public void cleanUp() {
        bbox = null;
    }
}
