package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

import java.sql.SQLException;

/**
 * The REDIRECT packet (type 5): the address to connect to instead, with HOST= and PORT=.
 */
public class OracleNet8NSPTRDPacket
{
    private OracleNet8Communication comm;

    public String conString;

    public OracleNet8NSPTRDPacket(OracleNet8Communication comm)
    {
        this.comm = comm;
    }

    public void receiveReply() throws SQLException
    {
        try
        {
            // Length-prefixed text, decoded as ISO-8859-1 until a transliterator is set.
            conString = comm.getReader().readString();
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }
    }
}
