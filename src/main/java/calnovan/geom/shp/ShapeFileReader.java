/*
 * Pairs a ShpReader over the .shp and .shx files with a DBaseReader over the .dbf file, so a
 * caller steps through shapes and attribute rows together. open() must be called first. next()
 * then advances both readers, and getShape() and the typed getters read the current shape and row.
 * close() releases both readers and may be called again.
 */
package calnovan.geom.shp;

import calnovan.utils.IOUtil;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;

/**
 * Reads a shapefile (.shp, .shx, .dbf) shape and attributes together.
 */
public class ShapeFileReader {
    private ShpReader shpReader;
    private DBaseReader dbaseReader;

    public ShapeFileReader() {
    }

    /**
     * Opens path + ".shp", ".shx" and ".dbf".
     */
    public void open(String path) throws IOException {
        // Any files opened before are closed first, so calling open() twice does not leave
        // channels open.
        close();
        FileChannel shp = null;
        FileChannel shx = null;
        FileChannel dbf = null;
        // If any open or header parse fails, the channels opened so far are closed before the
        // exception is rethrown.
        try {
            shp = FileChannel.open(Paths.get(path + ".shp"));
            shx = FileChannel.open(Paths.get(path + ".shx"));
            dbf = FileChannel.open(Paths.get(path + ".dbf"));
            shpReader = new ShpReader(shp, shx);
            dbaseReader = new DBaseReader(dbf);
        } catch (IOException | RuntimeException e) {
            shpReader = null;
            IOUtil.close(shp);
            IOUtil.close(shx);
            IOUtil.close(dbf);
            throw e;
        }
    }

    public ShpReader getShpReader() {
        return shpReader;
    }

    public DBaseReader getDBaseReader() {
        return dbaseReader;
    }

    /** Moves both files to the next record. */
    public boolean next() throws IOException {
        // Both readers are advanced even when the first has reached its end, and true comes back
        // only when both had a record, so if the counts differ, iteration ends at the shorter
        // file.
        boolean s = shpReader.next();
        boolean d = dbaseReader.next();
        return s && d;
    }

    public ShpShape getShape() {
        return shpReader.getShape();
    }

    public float getFloat(int field) {
        return dbaseReader.getFloat(field);
    }

    public double getDouble(int field) {
        return dbaseReader.getDouble(field);
    }

    public long getLong(int field) {
        return dbaseReader.getLong(field);
    }

    public String getString(int field) {
        return dbaseReader.getString(field);
    }

    /** Closes whatever is open; safe to call at any time. */
    public void close() {
        if (shpReader != null) {
            shpReader.close();
            shpReader = null;
        }
        if (dbaseReader != null) {
            dbaseReader.close();
            dbaseReader = null;
        }
    }
}
