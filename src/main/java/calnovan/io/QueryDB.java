/*
 * Wraps a JDBC connection and one statement prepared from the given SQL, so a caller can bind
 * parameters, execute and manage the transaction through one object. The usual cycle is the set
 * calls, then execute(), then clearStmt() before the next row, with commit() or rollback() when
 * auto-commit is off. cleanUp() closes only the statement and leaves the connection open for its
 * owner.
 */
package calnovan.io;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One prepared SQL statement on a connection. Parameters are 1-based.
 */
public class QueryDB {
    private Connection conn;
    private PreparedStatement stmt;

    public QueryDB(Connection conn, String sql) throws SQLException {
        this.conn = conn;
        this.stmt = conn.prepareStatement(sql);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        conn.setAutoCommit(autoCommit);
    }

    public void setFloat(int i, float v) throws SQLException {
        stmt.setFloat(i, v);
    }

    public void setDouble(int i, double v) throws SQLException {
        stmt.setDouble(i, v);
    }

    public void setInt(int i, int v) throws SQLException {
        stmt.setInt(i, v);
    }

    public void setLong(int i, long v) throws SQLException {
        stmt.setLong(i, v);
    }

    public void setString(int i, String v) throws SQLException {
        stmt.setString(i, v);
    }

    public void setBytes(int i, byte[] v) throws SQLException {
        stmt.setBytes(i, v);
    }

    public void execute() throws SQLException {
        stmt.execute();
    }

    /**
     * Clears every bound value, so each parameter must be set again before the next execute().
     */
    public void clearStmt() throws SQLException {
        stmt.clearParameters();
    }

    public void commit() throws SQLException {
        conn.commit();
    }

    public void rollback() throws SQLException {
        conn.rollback();
    }

    public PreparedStatement getStatement() {
        return stmt;
    }

    /**
     * The name as a quoted SQL identifier.
     */
    public static String quote(String identifier) {
        // Embedded double quotes are doubled, so my"tbl becomes "my""tbl".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    /**
     * Closes the statement quietly.
     */
    public void cleanUp() {
        try {
            stmt.close();
        } catch (Exception e) {
        }
    }
}
