package com.sun.sql.jdbc.oracle.net8;

/**
 * Rolls the transaction back.
 */
public class TTIFUN_OROLLBACK extends TTIFUNDataPacket
{
    /**
     * No arguments or reply fields; only the function code differs here.
     */
    public TTIFUN_OROLLBACK()
    {
        super(15);
    }
}
