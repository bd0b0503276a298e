/*
 * Holds an axis-aligned bounding box as four public, mutable values: the minimum and maximum of x
 * and y.
 */
package calnovan.geom;

/**
 * A bounding box.
 */
public class Envelope {
    public double minx;
    public double miny;
    public double maxx;
    public double maxy;

    public Envelope(double minx, double miny, double maxx, double maxy) {
        this.minx = minx;
        this.miny = miny;
        this.maxx = maxx;
        this.maxy = maxy;
    }
}
