/*
 * Keeps one process-wide pool for each named database. addNode registers the connection settings
 * and an empty idle list; getConnection reuses a valid idle connection or opens a new one;
 * freeConnection puts it back in the idle list. Every method that touches the two maps is
 * synchronized on the single instance. release closes the idle connections and drops all nodes, so
 * addNode must run again before further use.
 */
package calnovan.service;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A pool of connections for each database node.
 */
public final class DBPoolManager {
    private static final DBPoolManager manager = new DBPoolManager();

    /**
     * Node name to url, user and password, in that order, read as cfg[0], cfg[1] and cfg[2] in
     * getConnection.
     */
    private HashMap<String, String[]> nodes = new HashMap<String, String[]>();
    private HashMap<String, LinkedList<DBConnection>> idle = new HashMap<String, LinkedList<DBConnection>>();

    private DBPoolManager() {
    }

    public static DBPoolManager getManager() {
        return manager;
    }

    /**
     * Registers a database node: its JDBC URL, user and password.
     */
    public synchronized void addNode(String node, String url, String user, String password) {
        nodes.put(node, new String[] { url, user, password });
        // Registering a node name again starts it with a fresh, empty idle list.
        idle.put(node, new LinkedList<DBConnection>());
    }

    public synchronized DBConnection getConnection(String node) throws SQLException {
        String[] cfg = nodes.get(node);
        if (cfg == null) {
            throw new SQLException("Unknown database node: " + node);
        }
        LinkedList<DBConnection> pool = idle.get(node);
        // Idle connections are tried oldest first; one that does not pass isValid within two
        // seconds is taken out of the pool, and the loop moves on to the next.
        while (!pool.isEmpty()) {
            DBConnection conn = pool.removeFirst();
            if (conn.connection().isValid(2)) {
                return conn;
            }
        }
        // When no idle connection is usable, a new one is opened with the node's settings; a
        // failure to connect propagates as SQLException.
        return new DBConnection(DriverManager.getConnection(cfg[0], cfg[1], cfg[2]));
    }

    /**
     * Gives a connection back in auto-commit mode; null is ignored.
     */
    public synchronized void freeConnection(DBConnection conn, String node) {
        if (conn == null) {
            return;
        }
        try {
            // Resetting auto-commit hands the next borrower a connection in default mode, even if
            // the last one turned auto-commit off.
            conn.connection().setAutoCommit(true);
            // For a node that is not registered idle.get gives null, so the exception lands in the
            // catch and the connection is closed rather than pooled.
            idle.get(node).addLast(conn);
        } catch (Exception e) {
            close(conn);
        }
    }

    /**
     * Closes every idle connection and forgets the nodes.
     */
    public synchronized void release() {
        for (LinkedList<DBConnection> pool : idle.values()) {
            for (DBConnection conn : pool) {
                close(conn);
            }
        }
        // Borrowed connections are not in the idle lists, so they stay open here; giving one back
        // afterwards finds no list, and freeConnection closes it.
        idle.clear();
        nodes.clear();
    }

    private static void close(DBConnection conn) {
        try {
            conn.connection().close();
        } catch (Exception e) {
        }
    }
}
