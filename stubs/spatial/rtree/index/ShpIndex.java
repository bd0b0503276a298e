package spatial.rtree.index;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.index.strtree.STRtree;

/**
 * Stand-in for an outside R-tree index library; it hands the work on to the JTS STRtree.
 * Entries are a box (minx, miny, maxx, maxy) and a Long[] of data.
 */
public class ShpIndex {
    private final float[] bounds;
    private ArrayList<float[]> boxes = new ArrayList<float[]>();
    private ArrayList<Long[]> data = new ArrayList<Long[]>();
    private STRtree tree;

    /** expectedCount is only a capacity hint and may be 0. */
    public ShpIndex(float[] bounds, int expectedCount) {
        this.bounds = bounds.clone();
        boxes.ensureCapacity(expectedCount);
        data.ensureCapacity(expectedCount);
    }

    public synchronized void insert(float[] box, Long[] values) {
        boxes.add(box.clone());
        data.add(values);
        tree = null;
    }

    /**
     * Writes the entries to a file; the listener gets, per entry, an event whose
     * source is the Long count of entries written so far.
     */
    public synchronized void save(String path, ActionListener listener) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            for (int i = 0; i < 4; i++) {
                out.writeFloat(bounds[i]);
            }
            out.writeInt(boxes.size());
            for (int i = 0; i < boxes.size(); i++) {
                for (float f : boxes.get(i)) {
                    out.writeFloat(f);
                }
                Long[] v = data.get(i);
                out.writeInt(v.length);
                for (Long l : v) {
                    out.writeLong(l.longValue());
                }
                if (listener != null) {
                    listener.actionPerformed(new ActionEvent(Long.valueOf(i + 1L), ActionEvent.ACTION_PERFORMED, "save"));
                }
            }
        }
    }

    /** Reads a file written by save and builds the tree. */
    public static ShpIndex load(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            float[] b = new float[4];
            for (int i = 0; i < 4; i++) {
                b[i] = in.readFloat();
            }
            int n = in.readInt();
            ShpIndex idx = new ShpIndex(b, n);
            for (int i = 0; i < n; i++) {
                float[] box = new float[4];
                for (int k = 0; k < 4; k++) {
                    box[k] = in.readFloat();
                }
                Long[] v = new Long[in.readInt()];
                for (int k = 0; k < v.length; k++) {
                    v[k] = Long.valueOf(in.readLong());
                }
                idx.insert(box, v);
            }
            idx.buildTree();
            return idx;
        }
    }

    /** The Long[] data of the entries whose box intersects the given box. */
    public synchronized LinkedList<Long[]> query(float[] box) {
        if (tree == null) {
            buildTree();
        }
        LinkedList<Long[]> result = new LinkedList<Long[]>();
        for (Object o : tree.query(new Envelope(box[0], box[2], box[1], box[3]))) {
            result.add((Long[]) o);
        }
        return result;
    }

    public synchronized void close() {
        boxes = new ArrayList<float[]>();
        data = new ArrayList<Long[]>();
        tree = null;
    }

    private synchronized void buildTree() {
        STRtree t = new STRtree();
        for (int i = 0; i < boxes.size(); i++) {
            float[] b = boxes.get(i);
            t.insert(new Envelope(b[0], b[2], b[1], b[3]), data.get(i));
        }
        t.build();
        tree = t;
    }
}
