package com.sun.sql.jdbc.oracle.net8;

/**
 * Logs off; the server ends the session.
 */
public class TTIFUN_OLOGOFF extends TTIFUNDataPacket
{
    /**
     * After this reply, the connection has no session for further calls.
     */
    public TTIFUN_OLOGOFF()
    {
        super(9);
    }
}
