package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

import java.sql.SQLException;

/**
 * The REFUSE packet (type 4): the user reason, the system reason and the error string, such as
 * (DESCRIPTION=(ERR=12505)).
 */
public class OracleNet8NSPTRFPacket
{
    private OracleNet8Communication comm;

    public int userReason;
    public int systemReason;
    public String errorString;

    public OracleNet8NSPTRFPacket(OracleNet8Communication comm)
    {
        this.comm = comm;
    }

    public void receiveReply() throws SQLException
    {
        try
        {
            // The fields come in this order: one byte per reason, then the length-prefixed error
            // string. A shorter body throws.
            userReason = comm.getReader().readUnsignedInt8();
            systemReason = comm.getReader().readUnsignedInt8();
            errorString = comm.getReader().readString();
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }
    }
}
