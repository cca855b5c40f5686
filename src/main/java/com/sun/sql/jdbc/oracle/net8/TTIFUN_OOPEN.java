package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

/**
 * Opens a cursor; the result is its id.
 */
public class TTIFUN_OOPEN extends TTIFUNDataPacket
{
    public short cid;

    public TTIFUN_OOPEN()
    {
        super(2);
    }

    protected void unmarshal(OracleNet8Reader reader) throws UtilException
    {
        // This cast stores cursor ids above 32767 as negative shorts.
        cid = (short) reader.readUnsignedInt16();
    }
}
