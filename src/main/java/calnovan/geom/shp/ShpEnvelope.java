/*
 * Holds a bounding box read from shapefile headers and shape records as public, mutable minimum
 * and maximum values of x and y.
 */
package calnovan.geom.shp;

/**
 * A bounding box read from a shapefile.
 */
public class ShpEnvelope {
    public double minx;
    public double miny;
    public double maxx;
    public double maxy;

    public ShpEnvelope(double minx, double miny, double maxx, double maxy) {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
    }
}
