/*
 * Drives the driver end to end through DriverManager against local OracleServer instances on
 * loopback ports the system picks. One shared server runs for the whole class, and some tests
 * start their own servers with other options such as a banner, charset, user list or redirect.
 * Tests check logon and session setup, listener refusals and failover, auto-commit, commit,
 * rollback and savepoints, isolation levels and connection properties. They read the
 * implementation connection's fields, error codes and SQLStates, and use the server's request
 * count to tell whether a call reached the wire.
 */
package com.sun.sql.jdbc.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.OracleServer;

/**
 * The connection's jobs, through DriverManager against the server stand-in.
 */
public class OracleConnectionTest
{
    /**
     * Shared by every test; its public requests counter rises by one for each request it serves,
     * across all sessions.
     */
    private static OracleServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; start returns the bound port, so the URL is
        // built only once the listener is up.
        server = new OracleServer("--port", "0");
        url = "jdbc:sun:oracle://localhost:" + server.start();
    }

    /**
     * Starts a fresh server with --port 0 put ahead of the options; the server is never stopped,
     * and its threads are daemons.
     */
    private static String startServer(String... options) throws Exception
    {
        String args[] = new String[options.length + 2];
        args[0] = "--port";
        args[1] = "0";
        System.arraycopy(options, 0, args, 2, options.length);
        return "jdbc:sun:oracle://localhost:" + new OracleServer(args).start();
    }

    private static OracleConnection connect(String url) throws SQLException
    {
        // The server falls back to the single user SCOTT with password TIGER when it is given no
        // --user option.
        return (OracleConnection) DriverManager.getConnection(url, "SCOTT", "TIGER");
    }

    private static SQLException failure(String url)
    {
        return assertThrows(SQLException.class, () -> connect(url));
    }

    /**
     * Binds a free loopback port and closes it at once, so nothing listens on the returned port
     * unless another process takes it in the meantime.
     */
    private static int closedPort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            return socket.getLocalPort();
        }
    }

    @Test
    public void logsOnAndSetsUpTheSession() throws Exception
    {
        // The server looks the name up exactly as sent, and its users are stored upper-cased, so a
        // logon with lower-case scott succeeding shows the driver upper-cases the name.
        OracleConnection connection =
            (OracleConnection) DriverManager.getConnection(url, "scott", "tiger");
        OracleImplConnection impl = connection.implConnection;
        assertEquals("SCOTT", impl.getUser());
        assertEquals(7019, connection.getWarnings().getErrorCode());
        assertTrue(connection.getAutoCommit());
        // The default banner reads "Oracle9i Enterprise Edition Release 9.2.0.1.0 - Production",
        // so the expected value is the text after Release.
        assertEquals("9.2.0.1.0", impl.OraVersionString);
        assertTrue(impl.supportsTimestamp);
        // 178 is the server's default charset and one it can decode, so the driver keeps it and
        // the wire charset matches.
        assertEquals(178, impl.currentOraCharset);
        assertTrue(impl.wireCSmatchesOracleCS);
        // 2000 is the server's default national charset, sent back as the single row of the
        // NLS_CHARSET_ID('NCHAR_CS') query.
        assertEquals(2000, impl.originalReportedOraNCharset);

        // A wrong password fails the server's hash comparison in the second logon step; the server
        // sends 1017, which getSQLState maps to 28000.
        SQLException e = assertThrows(SQLException.class,
                                      () -> DriverManager.getConnection(url, "SCOTT", "LION"));
        assertEquals(1017, e.getErrorCode());
        assertEquals("28000", e.getSQLState());
        assertTrue(e.getMessage().startsWith("ORA-01017"));
    }

    @Test
    public void aBannerWithoutReleaseKeepsTheProtocolVersion() throws Exception
    {
        OracleImplConnection impl =
            connect(startServer("--banner", "Oracle Database - Production")).implConnection;
        // This banner has no Release, and the expected 9.2.0 matches the end of the server string
        // x86_64/Linux-9.2.0 sent in the protocol exchange.
        assertEquals("9.2.0", impl.OraVersionString);
    }

    @Test
    public void fallsBackToUtf8ForAnUnknownServerCharset() throws Exception
    {
        // The server cannot decode charset 999; the name with É checks that text still gets
        // through once the driver falls back.
        String other = startServer("--charset", "999", "--user", "JOSÉ/SECRET");
        OracleImplConnection impl =
            ((OracleConnection) DriverManager.getConnection(other, "JOSÉ", "SECRET")).implConnection;
        assertEquals(999, impl.originalReportedOraCharset);
        assertEquals(871, impl.currentOraCharset);
        // The reported 999 is kept apart from the 871 in use, and since they differ the wire
        // charset no longer matches.
        assertFalse(impl.wireCSmatchesOracleCS);
    }

    @Test
    public void connectsBySidOrServiceName() throws Exception
    {
        // The server's default SID and service name are both ORCL, so either way of naming the
        // database is accepted.
        connect(url + ";serviceName=ORCL").close();
        connect(url + ";sid=ORCL").close();

        // Giving both a SID and a service name is refused with the driver's own code 7012.
        assertEquals(7012, failure(url + ";SID=ORCL;serviceName=ORCL").getErrorCode());

        // An unknown SID makes the server refuse with ERR=12505, which the driver turns into an
        // ORA-12505 message naming the SID in parentheses.
        SQLException e = failure(url + ";SID=NOPE");
        assertEquals(12505, e.getErrorCode());
        assertTrue(e.getMessage(), e.getMessage().startsWith("ORA-12505") && e.getMessage().contains("(NOPE)"));

        e = failure(url + ";serviceName=NOPE");
        assertEquals(12514, e.getErrorCode());
        // The message is "Connection refused, " followed by the refuse data exactly as the server
        // sent it.
        assertEquals("Connection refused, (DESCRIPTION=(ERR=12514))", e.getMessage());
    }

    @Test
    public void aRefuseWithoutAnErrorNumberKeepsItsReason() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            // A one-shot listener reads the CONNECT and answers with a refuse packet whose data
            // carries no ERR= number.
            new Thread(() -> {
                try (Socket socket = listener.accept())
                {
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // The two length bytes already read count toward the packet length, which
                    // includes the 8-byte header, so length minus 2 skips the rest of the CONNECT.
                    in.readFully(new byte[in.readUnsignedShort() - 2]);     // the CONNECT
                    // The body holds user reason 34, system reason 0, a 2-byte length of 6, then
                    // the 6 characters of (TMP=); the driver falls back to the user reason as the
                    // error code.
                    socket.getOutputStream().write(OracleImplConnectionTest.packet(
                        4, 34, 0, 0, 6, '(', 'T', 'M', 'P', '=', ')'));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }).start();
            SQLException e = failure("jdbc:sun:oracle://localhost:" + listener.getLocalPort());
            assertEquals(34, e.getErrorCode());
            assertEquals("Connection refused, (TMP=)", e.getMessage());
        }
    }

    @Test
    public void failsOverToAlternateServers() throws Exception
    {
        // Keeps only host:port of the shared server, dropping everything up to and including //.
        String alternate = url.substring(url.indexOf("//") + 2);
        // The primary and the first alternate refuse, so the connection only succeeds on the third
        // address, the shared server.
        connect("jdbc:sun:oracle://localhost:" + closedPort()
                + ";alternateServers=(localhost:" + closedPort() + "," + alternate + ")").close();

        // Every address refuses here; the test expects 08001 with at least one further exception
        // chained.
        SQLException e = failure("jdbc:sun:oracle://localhost:" + closedPort()
                                 + ";alternateServers=(localhost:" + closedPort() + ")");
        assertEquals("08001", e.getSQLState());
        assertNotNull(e.getNextException());
    }

    @Test
    public void followsARedirect() throws Exception
    {
        // The redirecting server answers the CONNECT with a type 5 packet naming the shared
        // server's address, so the commit must raise the shared server's request count.
        String redirector = startServer("--redirect", url.substring(url.indexOf("//") + 2));
        int before = server.requests;
        connect(redirector).commit();
        assertTrue(server.requests > before);
    }

    @Test
    public void switchesAutoCommit() throws Exception
    {
        Connection connection = connect(url);
        connection.setAutoCommit(false);
        assertFalse(connection.getAutoCommit());
        // With auto-commit off the server keeps savepoint A until the transaction ends, so rolling
        // back to it succeeds.
        connection.rollback(connection.setSavepoint("A"));     // still in the transaction

        connection.setAutoCommit(true);
        assertTrue(connection.getAutoCommit());
        // With auto-commit on, each statement that succeeds ends the transaction on the server,
        // clearing the savepoint as soon as it is set, so rolling back to it gives 1086.
        Savepoint committed = connection.setSavepoint("B");    // committed at once
        assertEquals(1086, assertThrows(SQLException.class,
                                        () -> connection.rollback(committed)).getErrorCode());
    }

    @Test
    public void commitAndRollbackEndTheTransaction() throws Exception
    {
        Connection connection = connect(url);
        connection.setAutoCommit(false);
        Savepoint a = connection.setSavepoint("A");
        // Commit clears the server's savepoints, so A is unknown afterwards; rollback does the
        // same for B below.
        connection.commit();
        assertEquals(1086, assertThrows(SQLException.class, () -> connection.rollback(a)).getErrorCode());

        Savepoint b = connection.setSavepoint("B");
        connection.rollback();
        assertEquals(1086, assertThrows(SQLException.class, () -> connection.rollback(b)).getErrorCode());
    }

    @Test
    public void rollsBackToSavepoints() throws Exception
    {
        Connection connection = connect(url);
        connection.setAutoCommit(false);
        Savepoint first = connection.setSavepoint();
        Savepoint second = connection.setSavepoint("SECOND");
        // Rolling back to a savepoint drops every savepoint set after it, so SECOND becomes
        // unknown while first stays and can be rolled back to again.
        connection.rollback(first);
        SQLException e = assertThrows(SQLException.class, () -> connection.rollback(second));
        assertEquals(1086, e.getErrorCode());
        assertEquals("3B001", e.getSQLState());
        connection.rollback(first);
    }

    @Test
    public void setsSupportedIsolationLevelsOnly() throws Exception
    {
        Connection connection = connect(url);
        // The server accepts SET TRANSACTION ISOLATION LEVEL only for SERIALIZABLE and READ
        // COMMITTED.
        connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, connection.getTransactionIsolation());

        int before = server.requests;
        SQLException e = assertThrows(SQLException.class,
            () -> connection.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED));
        assertEquals("HY024", e.getSQLState());
        // The request count is unchanged, so the driver rejects READ UNCOMMITTED with HY024
        // without sending anything.
        assertEquals(before, server.requests);
    }

    @Test
    public void closeLogsOff() throws Exception
    {
        Connection connection = connect(url);
        int before = server.requests;
        connection.close();
        assertTrue(connection.isClosed());
        // Close sends exactly one request, the logoff, and a second close sends nothing.
        assertEquals(before + 1, server.requests);
        connection.close();
        assertEquals(before + 1, server.requests);
    }

    @Test
    public void readsTheConnectionProperties() throws Exception
    {
        // Property names are given in mixed case and TRUE in capitals; FetchTSWTZasTimestamp is
        // not given and is expected to stay false.
        Connection connection = DriverManager.getConnection(
            url + ";allowMaxFloat=true;CatalogIncludesSynonyms=TRUE;refCursorSupport=false",
            "SCOTT", "TIGER");
        OracleImplConnection impl = ((OracleConnection) connection).implConnection;
        assertTrue(impl.getAllowMaxFloat());
        assertTrue(impl.CatalogIncludesSynonyms);
        assertFalse(impl.refCursorSupport);
        assertFalse(impl.FetchTSWTZasTimestamp);
        assertEquals("", connection.getCatalog());
    }

    @Test
    public void createsStatementsBoundToTheConnection() throws Exception
    {
        OracleImplConnection impl = connect(url).implConnection;
        OracleImplStatement statement = (OracleImplStatement) impl.createImplStatement(
            java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
        // The statement refers to the same implementation connection and the same communication
        // object as the connection that created it.
        assertSame(impl, statement.connection);
        assertSame(impl.comm, statement.comm);
    }
}
