/*
 * Only sets function code 12; it overrides no marshalling or unmarshalling.
 */
package com.sun.sql.jdbc.oracle.net8;

/**
 * Turns auto-commit on.
 */
public class TTIFUN_OCOMON extends TTIFUNDataPacket
{
    public TTIFUN_OCOMON()
    {
        super(12);
    }
}
