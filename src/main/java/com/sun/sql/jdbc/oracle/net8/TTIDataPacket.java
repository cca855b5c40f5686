package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

/**
 * A TTC message inside a DATA packet. A request message writes itself, its TTC code first; a
 * reply message reads what follows its code.
 */
public abstract class TTIDataPacket
{
    /**
     * Both do nothing by default, so a message with nothing to send or nothing after its code need
     * not override them.
     */
    protected void marshal(OracleNet8Writer writer)
    {
    }

    protected void unmarshal(OracleNet8Reader reader) throws UtilException
    {
    }
}
