/*
 * Turns the point arrays of a ShpShape into a JTS geometry chosen by the shape's type class: a
 * point, multipoint, multilinestring or multipolygon, or an empty collection for null or
 * unsupported types. part() slices the flat coordinate arrays at the part start indexes. The line
 * and polygon builders then repair short or open parts before handing them to the shared
 * GeometryFactory. Polygon rings are sorted into shells and holes by winding, and each hole is
 * attached to the smallest shell around it. The optional GeoTrans is applied to the finished
 * geometry before it is wrapped.
 */
package calnovan.geom.shp;

import calnovan.geom.TypeDef;
import calnovan.geom.XGeometry;
import calnovan.io.geotrans.GeoTrans;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Area;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Location;
import org.locationtech.jts.geom.Polygon;

/**
 * Converts a shapefile shape to a JTS geometry.
 */
public final class SHP2GEOM {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private SHP2GEOM() {
    }

    /**
     * Builds the geometry of the shape and, if trans is not null, transforms it.
     * A null shape gives an empty geometry collection.
     */
    public static XGeometry convert(ShpShape shape, GeoTrans trans) {
        Geometry g;
        // Types 1, 11 and 21, and likewise each other group, map to the same class, so Z and M
        // variants are built as plain 2D geometries.
        switch (ShpDataStore.geomType(shape.getShapeType())) {
        case TypeDef.POINT:
            // ShpReader gives every point shape exactly one coordinate, so index 0 is present.
            g = FACTORY.createPoint(new Coordinate(shape.getXs()[0], shape.getYs()[0]));
            break;
        case TypeDef.MULTIPOINT:
            g = FACTORY.createMultiPointFromCoords(part(shape, 0));
            break;
        case TypeDef.MULTILINESTRING:
            g = lines(shape);
            break;
        case TypeDef.MULTIPOLYGON:
            g = polygons(shape);
            break;
        default:
            g = FACTORY.createGeometryCollection();
            break;
        }
        if (trans != null) {
            // The return value of trans() is not used, so the geometry that was passed in is the
            // one that gets wrapped.
            trans.trans(g);
        }
        return new XGeometry(g);
    }

    private static Geometry lines(ShpShape shape) {
        int[] parts = shape.getParts();
        LineString[] lines = new LineString[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Coordinate[] c = part(shape, i);
            // A one-point part is doubled because a JTS line string needs either zero points or at
            // least two.
            if (c.length == 1) {
                c = new Coordinate[] {c[0], c[0].copy()};
            }
            lines[i] = FACTORY.createLineString(c);
        }
        return FACTORY.createMultiLineString(lines);
    }

    private static Geometry polygons(ShpShape shape) {
        int[] parts = shape.getParts();
        List<LinearRing> shells = new ArrayList<LinearRing>();
        List<LinearRing> holes = new ArrayList<LinearRing>();
        for (int i = 0; i < parts.length; i++) {
            Coordinate[] c = part(shape, i);
            // A part whose last point differs from its first gets the first point appended, so the
            // points A, B, C become A, B, C, A.
            if (c.length > 0 && !c[0].equals2D(c[c.length - 1])) {
                // close the ring
                Coordinate[] closed = new Coordinate[c.length + 1];
                System.arraycopy(c, 0, closed, 0, c.length);
                closed[c.length] = c[0].copy();
                c = closed;
            }
            // A closed ring needs at least 4 points, 3 distinct ones plus the closing one, and JTS
            // would reject anything shorter.
            if (c.length < 4) {
                continue; // degenerate ring
            }
            LinearRing ring = FACTORY.createLinearRing(c);
            // clockwise = shell, counter-clockwise = hole
            if (Orientation.isCCW(c)) {
                holes.add(ring);
            } else {
                shells.add(ring);
            }
        }
        // shellHoles runs parallel to shells: entry i collects the holes of shell i, and both
        // lists grow together when an orphan hole is promoted.
        List<List<LinearRing>> shellHoles = new ArrayList<List<LinearRing>>();
        for (int i = 0; i < shells.size(); i++) {
            shellHoles.add(new ArrayList<LinearRing>());
        }
        for (LinearRing hole : holes) {
            // findShell reads the current shells list, so a hole is matched against the shells
            // found by winding and also against any holes promoted earlier in this loop.
            int k = findShell(shells, hole);
            if (k < 0) {
                // no shell contains it: take it as a shell
                shells.add(hole);
                shellHoles.add(new ArrayList<LinearRing>());
            } else {
                shellHoles.get(k).add(hole);
            }
        }
        Polygon[] polys = new Polygon[shells.size()];
        for (int i = 0; i < polys.length; i++) {
            List<LinearRing> h = shellHoles.get(i);
            polys[i] = FACTORY.createPolygon(shells.get(i), h.toArray(new LinearRing[h.size()]));
        }
        return FACTORY.createMultiPolygon(polys);
    }

    /** Index of the smallest shell containing the hole, -1 if none. */
    private static int findShell(List<LinearRing> shells, LinearRing hole) {
        // A shell qualifies when its envelope covers the hole's envelope and the first hole vertex
        // not on the shell boundary lies inside it; if every vertex lies on the boundary, loc
        // stays BOUNDARY and the shell still qualifies. Among the qualifying shells the smallest
        // area wins, so with nested shells the innermost one is chosen.
        Coordinate[] hc = hole.getCoordinates();
        int best = -1;
        double bestArea = Double.MAX_VALUE;
        for (int i = 0; i < shells.size(); i++) {
            LinearRing shell = shells.get(i);
            if (!shell.getEnvelopeInternal().covers(hole.getEnvelopeInternal())) {
                continue;
            }
            Coordinate[] sc = shell.getCoordinates();
            int loc = Location.BOUNDARY;
            for (int j = 0; j < hc.length && loc == Location.BOUNDARY; j++) {
                loc = PointLocation.locateInRing(hc[j], sc);
            }
            double area = Area.ofRing(sc);
            if (loc != Location.EXTERIOR && area < bestArea) {
                best = i;
                bestArea = area;
            }
        }
        return best;
    }

    /** The coordinates of part i (for points: all of them). */
    private static Coordinate[] part(ShpShape shape, int i) {
        int[] parts = shape.getParts();
        // With no part indexes, the whole array is one part starting at 0, and the last part runs
        // to the point count: parts {0,4} with 7 points give ranges 0–3 and 4–6, and max(0, …)
        // gives an empty part when the indexes run backwards.
        int from = parts.length == 0 ? 0 : parts[i];
        int to = i + 1 < parts.length ? parts[i + 1] : shape.getNumPoints();
        Coordinate[] c = new Coordinate[Math.max(0, to - from)];
        for (int k = 0; k < c.length; k++) {
            c[k] = new Coordinate(shape.getXs()[from + k], shape.getYs()[from + k]);
        }
        return c;
    }
}
