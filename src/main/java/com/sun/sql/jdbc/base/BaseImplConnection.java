package com.sun.sql.jdbc.base;

import java.util.HashMap;

/**
 * The implementation half of a JDBC connection, common to the drivers: the connection
 * properties, and the exceptions and warnings of the connection.
 */
public abstract class BaseImplConnection
{
    // The URL's and the caller's properties, over the defaults set below.
    public HashMap<String, String> connectProps = new HashMap<String, String>();

    public BaseExceptions exceptions = new BaseExceptions();

    public BaseWarnings warnings = new BaseWarnings();

    /**
     * These are only defaults. The putAll done when a connection is made replaces any that the URL
     * or the caller gives.
     */
    protected BaseImplConnection()
    {
        connectProps.put("CatalogIncludesSynonyms", "false");
        connectProps.put("refCursorSupport", "true");
        connectProps.put("FetchTSWTZasTimestamp", "false");
    }
}
