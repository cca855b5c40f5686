/*
 * Turns numeric message ids into SQLExceptions. getMessage maps a known id to its text or falls
 * back to a generic one, then puts the first argument in place of {0}. The getException overloads
 * carry a SQL state and a vendor code through, with the vendor code defaulting to the id. A
 * UtilException becomes an SQLException that keeps it as the cause.
 */
package com.sun.sql.jdbc.base;

import com.sun.sql.util.UtilException;

import java.sql.SQLException;

/**
 * Makes the driver's SQLExceptions from message ids. Unless one is given, the vendor code is the
 * message id.
 */
public class BaseExceptions
{
    /**
     * Returns the message for the id, with "{0}" replaced by the first argument.
     */
    static String getMessage(int id, String[] args)
    {
        String message;
        switch (id)
        {
            case 6001:
                message = "{0}";
                break;
            case 7002:
                message = "Protocol error: the server sent a reply that was not expected.";
                break;
            case 7003:
                message = "The password could not be encrypted for the logon.";
                break;
            case 7009:
                message = "The transaction isolation level is not supported.";
                break;
            case 7012:
                message = "The SID and serviceName connection properties cannot both be given.";
                break;
            case 7019:
                message = "The user name held lowercase letters; it was changed to uppercase.";
                break;
            case 7020:
                message = "The connection could not be redirected to the server the listener named.";
                break;
            default:
                // An unknown id still gives a message: 1234 gives "Error 1234.".
                message = "Error " + id + ".";
                break;
        }
        // Only args[0] is used. Id 6001 is a bare {0}, so its whole message is the caller's
        // argument; without arguments it stays the literal "{0}".
        if (args != null && args.length > 0)
            message = message.replace("{0}", String.valueOf(args[0]));
        return message;
    }

    public SQLException getException(int id)
    {
        // No SQL state is given, so the exception's state is null.
        return getException(id, null, null, id);
    }

    public SQLException getException(int id, String sqlState)
    {
        return getException(id, null, sqlState, id);
    }

    public SQLException getException(int id, String[] args, String sqlState)
    {
        return getException(id, args, sqlState, id);
    }

    public SQLException getException(int id, String[] args, String sqlState, int vendorCode)
    {
        return new SQLException(getMessage(id, args), sqlState, vendorCode);
    }

    public SQLException getException(UtilException e)
    {
        // Uses SQLException's message-and-cause constructor, so the SQL state is null and the
        // vendor code 0.
        return new SQLException(e.getMessage(), e);
    }
}
