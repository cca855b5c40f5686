/*
 * Implements java.sql.Connection as a thin front over OracleImplConnection. The constructor builds
 * the implementation half, lays the driver's properties over its defaults and opens it.
 * Transaction, savepoint, isolation, catalog and warning calls are then passed straight through.
 * The front keeps three pieces of state itself: the auto-commit flag it reports, a closed flag
 * that lets close() act once, and a counter that numbers savepoints. Every other Connection call
 * throws SQLFeatureNotSupportedException, except the client-info setters, which throw
 * SQLClientInfoException.
 */
package com.sun.sql.jdbc.oracle;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The JDBC Connection object. Its work is done by its implementation half, OracleImplConnection,
 * which has logged on by the time the constructor returns. The transaction calls are the ones
 * this driver has; the others throw SQLFeatureNotSupportedException.
 */
public class OracleConnection implements Connection
{
    /**
     * Does the work of every supported call; it is created and opened in the constructor, so it
     * has logged on whenever this object exists.
     */
    OracleImplConnection implConnection;

    /**
     * Only setAutoCommit changes this, and only after the implementation half has accepted the
     * mode, so it reflects the last call that succeeded.
     */
    private boolean autoCommit = true;      // open() turns auto-commit on
    /**
     * Set only after implConnection.close() returns without throwing, so a failed close can be
     * tried again.
     */
    private boolean closed = false;
    /**
     * Incremented before each savepoint is made, so ids start at 1 and are shared by named and
     * unnamed savepoints; nothing resets it on commit or rollback.
     */
    private int lastSavepointId = 0;

    /**
     * The driver passes the parsed URL and caller properties. putAll lets them override the
     * defaults BaseImplConnection's constructor put in, and open() then logs on; if it throws, the
     * caller gets no Connection.
     */
    OracleConnection(Map<String, String> props) throws SQLException
    {
        implConnection = new OracleImplConnection(this);
        implConnection.connectProps.putAll(props);
        implConnection.open();
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // The mode is switched in the implementation half first; if that throws, the flag keeps
        // its old value.
        if (autoCommit)
            implConnection.stopManualTransactionMode();
        else
            implConnection.startManualTransactionMode();
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit()
    {
        return autoCommit;
    }

    public void commit() throws SQLException
    {
        implConnection.commitTransaction();
    }

    public void rollback() throws SQLException
    {
        implConnection.rollbackTransaction();
    }

    public Savepoint setSavepoint() throws SQLException
    {
        // Unnamed savepoints are named from the counter: if the connection's third savepoint is
        // unnamed, it is SP_3.
        lastSavepointId++;
        return setSavepoint(new OracleSavepoint(lastSavepointId, "SP_" + lastSavepointId));
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        // A named savepoint also uses up an id, so unnamed names can skip numbers: a named
        // savepoint followed by an unnamed one gives SP_2.
        lastSavepointId++;
        return setSavepoint(new OracleSavepoint(lastSavepointId, name));
    }

    private Savepoint setSavepoint(OracleSavepoint savepoint) throws SQLException
    {
        // Only the name goes to the implementation half; the id stays on this side. If the call
        // throws, the id is still used up.
        implConnection.setSavepoint(savepoint.name);
        return savepoint;
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        // Only getSavepointName is called, so the savepoint is matched by name alone.
        implConnection.rollbackTransaction(savepoint.getSavepointName());
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        implConnection.releaseSavepoint(savepoint.getSavepointName());
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        implConnection.setTransactionIsolation(level);
    }

    public int getTransactionIsolation() throws SQLException
    {
        return implConnection.getTransactionIsolation();
    }

    public String getCatalog() throws SQLException
    {
        return implConnection.getCatalog();
    }

    public SQLWarning getWarnings()
    {
        // The head of the chain kept in the implementation half's BaseWarnings, or null while none
        // has been added.
        return implConnection.warnings.get();
    }

    public void clearWarnings()
    {
        implConnection.warnings.clear();
    }

    public void close() throws SQLException
    {
        if (!closed)
        {
            implConnection.close();
            closed = true;
        }
    }

    public boolean isClosed()
    {
        // Reports only this object's flag, which close() sets.
        return closed;
    }

    /**
     * A savepoint; an unnamed one is given a name made from its id.
     */
    static class OracleSavepoint implements Savepoint
    {
        private int id;
        private String name;

        OracleSavepoint(int id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public int getSavepointId()
        {
            return id;
        }

        public String getSavepointName()
        {
            return name;
        }
    }

    // The rest of java.sql.Connection has no code behind it in this driver.

    private static SQLFeatureNotSupportedException notSupported()
    {
        // A new exception on each call, so each throw carries its own stack trace.
        return new SQLFeatureNotSupportedException("Not supported by this driver.");
    }

    public Statement createStatement() throws SQLException { throw notSupported(); }

    public Statement createStatement(int type, int concurrency) throws SQLException { throw notSupported(); }

    public Statement createStatement(int type, int concurrency, int holdability) throws SQLException { throw notSupported(); }

    public PreparedStatement prepareStatement(String sql) throws SQLException { throw notSupported(); }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException { throw notSupported(); }

    public PreparedStatement prepareStatement(String sql, int type, int concurrency, int holdability) throws SQLException { throw notSupported(); }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException { throw notSupported(); }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException { throw notSupported(); }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException { throw notSupported(); }

    public CallableStatement prepareCall(String sql) throws SQLException { throw notSupported(); }

    public CallableStatement prepareCall(String sql, int type, int concurrency) throws SQLException { throw notSupported(); }

    public CallableStatement prepareCall(String sql, int type, int concurrency, int holdability) throws SQLException { throw notSupported(); }

    public String nativeSQL(String sql) throws SQLException { throw notSupported(); }

    public DatabaseMetaData getMetaData() throws SQLException { throw notSupported(); }

    public void setReadOnly(boolean readOnly) throws SQLException { throw notSupported(); }

    public boolean isReadOnly() throws SQLException { throw notSupported(); }

    public void setCatalog(String catalog) throws SQLException { throw notSupported(); }

    public Map<String, Class<?>> getTypeMap() throws SQLException { throw notSupported(); }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException { throw notSupported(); }

    public void setHoldability(int holdability) throws SQLException { throw notSupported(); }

    public int getHoldability() throws SQLException { throw notSupported(); }

    public Clob createClob() throws SQLException { throw notSupported(); }

    public Blob createBlob() throws SQLException { throw notSupported(); }

    public NClob createNClob() throws SQLException { throw notSupported(); }

    public SQLXML createSQLXML() throws SQLException { throw notSupported(); }

    public boolean isValid(int timeout) throws SQLException { throw notSupported(); }

    /**
     * Connection.setClientInfo declares only SQLClientInfoException, so these two throw that
     * instead of SQLFeatureNotSupportedException.
     */
    public void setClientInfo(String name, String value) throws SQLClientInfoException { throw new SQLClientInfoException(); }

    public void setClientInfo(Properties properties) throws SQLClientInfoException { throw new SQLClientInfoException(); }

    public String getClientInfo(String name) throws SQLException { throw notSupported(); }

    public Properties getClientInfo() throws SQLException { throw notSupported(); }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException { throw notSupported(); }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException { throw notSupported(); }

    public void setSchema(String schema) throws SQLException { throw notSupported(); }

    public String getSchema() throws SQLException { throw notSupported(); }

    public void abort(Executor executor) throws SQLException { throw notSupported(); }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException { throw notSupported(); }

    public int getNetworkTimeout() throws SQLException { throw notSupported(); }

    public <T> T unwrap(Class<T> iface) throws SQLException { throw notSupported(); }

    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw notSupported(); }
}
