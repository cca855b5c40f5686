/*
 * Only sets function code 14; it overrides no marshalling or unmarshalling.
 */
package com.sun.sql.jdbc.oracle.net8;

/**
 * Commits the transaction.
 */
public class TTIFUN_OCOMMIT extends TTIFUNDataPacket
{
    public TTIFUN_OCOMMIT()
    {
        super(14);
    }
}
