package calnovan.geom.shp;

/**
 * The main file header of a shapefile: shape type and bounding box.
 */
public class ShpHeader {
    private final int shpType;
    private final ShpEnvelope envelope;

    ShpHeader(int shpType, ShpEnvelope envelope) {
        this.shpType = shpType;
        this.envelope = envelope;
    }

    public int getShpType() {
        return shpType;
    }

    public ShpEnvelope getEnvelope() {
        return envelope;
    }
}
