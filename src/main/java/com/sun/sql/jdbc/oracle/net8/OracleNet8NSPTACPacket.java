package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

import java.sql.SQLException;

/**
 * The ACCEPT packet (type 2): its "value of 1" field, written in the server's byte order. It
 * reads as 1 from a big-endian server.
 */
public class OracleNet8NSPTACPacket
{
    private OracleNet8Communication comm;

    public int byteOrder;

    public OracleNet8NSPTACPacket(OracleNet8Communication comm)
    {
        this.comm = comm;
    }

    public void receiveReply() throws SQLException
    {
        try
        {
            // Read big-endian, so a little-endian server's 1 reads as 256 (bytes 01 00).
            byteOrder = comm.getReader().readUnsignedInt16();
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }
    }
}
