/*
 * Builds a pair of proj4j transforms between two EPSG systems and applies them: the forward one to
 * JTS geometries, the reverse one to envelopes, both changed in place. setModel must run before
 * trans or reverseTrans, since both transforms stay null until then. Each setModel call replaces
 * the two transforms together, and they are the only state the instance holds.
 */
package calnovan.io.geotrans;

import calnovan.geom.Envelope;

import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Transforms coordinates from a source to a target coordinate system (proj4j).
 */
public class GeoTrans {
    /**
     * Source to target, used by trans; reverse is the opposite direction, used by reverseTrans.
     */
    private CoordinateTransform forward;
    private CoordinateTransform reverse;

    public GeoTrans() {
    }

    /**
     * Codes are looked up by name, so code 4326 becomes the name EPSG:4326.
     */
    public void setModel(GeoParam src, GeoParam tgt) {
        CRSFactory crs = new CRSFactory();
        CoordinateTransformFactory factory = new CoordinateTransformFactory();
        forward = factory.createTransform(crs.createFromName("EPSG:" + src.epsg),
            crs.createFromName("EPSG:" + tgt.epsg));
        reverse = factory.createTransform(crs.createFromName("EPSG:" + tgt.epsg),
            crs.createFromName("EPSG:" + src.epsg));
    }

    /**
     * Takes a target envelope back into the source system, in place.
     */
    public void reverseTrans(Envelope env) {
        // All four corners are projected, not only min and max, because a projection can bend the
        // box so that a corner off the main diagonal holds an extreme value.
        ProjCoordinate a = reverse.transform(new ProjCoordinate(env.minx, env.miny), new ProjCoordinate());
        ProjCoordinate b = reverse.transform(new ProjCoordinate(env.maxx, env.maxy), new ProjCoordinate());
        ProjCoordinate c = reverse.transform(new ProjCoordinate(env.minx, env.maxy), new ProjCoordinate());
        ProjCoordinate d = reverse.transform(new ProjCoordinate(env.maxx, env.miny), new ProjCoordinate());
        // The result is the box around the four projected corners; corners with x of 1, 3, 2 and 4
        // give minx 1 and maxx 4.
        env.minx = Math.min(Math.min(a.x, b.x), Math.min(c.x, d.x));
        env.miny = Math.min(Math.min(a.y, b.y), Math.min(c.y, d.y));
        env.maxx = Math.max(Math.max(a.x, b.x), Math.max(c.x, d.x));
        env.maxy = Math.max(Math.max(a.y, b.y), Math.max(c.y, d.y));
    }

    /**
     * Carries a geometry from the source into the target system, in place.
     */
    public void trans(Geometry geom) {
        geom.apply(new CoordinateSequenceFilter() {
            // Only ordinates 0 and 1, x and y, are rewritten; any z stays as it was.
            public void filter(CoordinateSequence seq, int i) {
                ProjCoordinate p = forward.transform(new ProjCoordinate(seq.getX(i), seq.getY(i)),
                    new ProjCoordinate());
                seq.setOrdinate(i, 0, p.x);
                seq.setOrdinate(i, 1, p.y);
            }

            public boolean isDone() {
                // Returning false makes apply visit every coordinate of every sequence.
                return false;
            }

            public boolean isGeometryChanged() {
                // Reporting a change, together with geometryChanged below, clears cached values
                // such as the envelope so they are worked out again from the new coordinates.
                return true;
            }
        });
        geom.geometryChanged();
    }
}
