package com.sun.sql.jdbc.oracle.net8;

import java.sql.SQLException;

/**
 * The CONNECT packet (type 1): the connect string. Its submission reads the header of the
 * listener's answer; the packet class of that type reads the rest.
 */
public class OracleNet8NSPTCNPacket
{
    private OracleNet8Communication comm;
    private String connectString;
    private int replyType;

    public OracleNet8NSPTCNPacket(OracleNet8Communication comm, String connectString)
    {
        this.comm = comm;
        this.connectString = connectString;
    }

    public void submitRequest() throws SQLException
    {
        // The connect string and the send make one packet of type 1. The reply's type is kept so
        // the caller can pick the packet class that reads the rest.
        comm.getWriter().writeString(connectString);
        comm.getWriter().sendPacket(1);
        // readPacket loads the whole reply body, so the next packet class reads it from the start.
        replyType = comm.getReader().readPacket();
    }

    public int getReplyNSPTPacketType()
    {
        return replyType;
    }
}
