package calnovan.geom;

import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;

/**
 * A geometry of the service, backed by a JTS geometry.
 */
public class XGeometry {
    private Geometry geometry;

    public XGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /**
     * The label point: a point that lies inside the geometry.
     */
    public Coordinate getLabelLocate() {
        Point p = geometry.getInteriorPoint();
        return new Coordinate(p.getX(), p.getY());
    }
}
