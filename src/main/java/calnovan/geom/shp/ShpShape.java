package calnovan.geom.shp;

/**
 * A shape record: type, bounding box, part start indexes and x/y of the points.
 * Z and M values are not kept.
 */
public class ShpShape {
    private final int shapeType;
    private final ShpEnvelope envelope;
    private final int[] parts;
    private final double[] xs;
    private final double[] ys;

    ShpShape(int shapeType, ShpEnvelope envelope, int[] parts, double[] xs, double[] ys) {
        this.shapeType = shapeType;
        this.envelope = envelope;
        this.parts = parts;
        this.xs = xs;
        this.ys = ys;
    }

    /** The shape type of the record (0 for a null shape). */
    public int getShapeType() {
        return shapeType;
    }

    public ShpEnvelope getEnvelope() {
        return envelope;
    }

    /** Index of the first point of each part. */
    public int[] getParts() {
        return parts;
    }

    public double[] getXs() {
        return xs;
    }

    public double[] getYs() {
        return ys;
    }

    public int getNumPoints() {
        return xs.length;
    }
}
