/*
 * Wraps one JDBC connection; only code in this package, such as DBPoolManager, can create one.
 */
package calnovan.service;

import java.sql.Connection;

/**
 * A pooled database connection.
 */
public class DBConnection {
    private Connection conn;

    DBConnection(Connection conn) {
        this.conn = conn;
    }

    public Connection connection() {
        return conn;
    }
}
