/*
 * Only sets function code 13; it overrides no marshalling or unmarshalling.
 */
package com.sun.sql.jdbc.oracle.net8;

/**
 * Turns auto-commit off.
 */
public class TTIFUN_OCOMOFF extends TTIFUNDataPacket
{
    public TTIFUN_OCOMOFF()
    {
        super(13);
    }
}
