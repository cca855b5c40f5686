package com.sun.sql.jdbc.oracle;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver, for URLs of the form
 * jdbc:sun:oracle://serverName[:portNumber][;name=value]...
 * The URL's properties and the caller's Properties (user and password among them) become the
 * connection properties; the caller's win where both give one.
 */
public class OracleDriver implements Driver
{
    private static final String URL_PREFIX = "jdbc:sun:oracle://";

    // Property names as the connection reads them; a name given in another case is taken as one
    // of these.
    private static final String PROPERTY_NAMES[] = {"user", "password", "SID", "serviceName",
        "alternateServers", "allowMaxFloat", "CatalogIncludesSynonyms", "refCursorSupport",
        "FetchTSWTZasTimestamp"};

    /**
     * Runs once when the class is loaded; if registration fails, class loading fails with
     * ExceptionInInitializerError.
     */
    static
    {
        try
        {
            DriverManager.registerDriver(new OracleDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException
    {
        // Returning null rather than throwing lets DriverManager try its other drivers on the URL.
        if (!acceptsURL(url))
            return null;

        HashMap<String, String> props = new HashMap<String, String>();
        String parts[] = url.substring(URL_PREFIX.length()).split(";");
        // lastIndexOf splits off the port: "db1:1522" gives serverName db1 and portNumber 1522,
        // while "db1" alone gives port 1521. The port text is not checked to be a number here.
        int colon = parts[0].lastIndexOf(':');
        props.put("serverName", (colon < 0) ? parts[0] : parts[0].substring(0, colon));
        props.put("portNumber", (colon < 0) ? "1521" : parts[0].substring(colon + 1));
        for (int i = 1; i < parts.length; i++)
        {
            int equals = parts[i].indexOf('=');
            // Pairs with no '=' or an empty name are skipped; the value may be empty or hold
            // further '=' signs.
            if (equals > 0)
                putProperty(props, parts[i].substring(0, equals), parts[i].substring(equals + 1));
        }
        if (info != null)
        {
            // stringPropertyNames includes the defaults of info and leaves out entries whose key
            // or value is not a String.
            for (String name : info.stringPropertyNames())
                putProperty(props, name, info.getProperty(name));
        }
        return new OracleConnection(props);
    }

    private static void putProperty(HashMap<String, String> props, String name, String value)
    {
        // Names not in the list are kept as given, so their case matters; "sid" becomes "SID" and
        // replaces a SID= from the URL.
        for (String known : PROPERTY_NAMES)
        {
            if (known.equalsIgnoreCase(name))
                name = known;
        }
        props.put(name, value);
    }

    public boolean acceptsURL(String url)
    {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion()
    {
        return 1;
    }

    public int getMinorVersion()
    {
        return 0;
    }

    public boolean jdbcCompliant()
    {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException();
    }
}
