/*
 * Sends function 59 with a single byte, 1 when the wire charset matches the server's and 0
 * otherwise, and reads the reply's one string into the public RdbmsVersion field.
 */
package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

/**
 * Asks for the server's version banner.
 */
public class TTIFUN_OVERSION extends TTIFUNDataPacket
{
    private boolean wireCSmatchesOracleCS;

    public String RdbmsVersion;

    public TTIFUN_OVERSION(boolean wireCSmatchesOracleCS)
    {
        super(59);
        this.wireCSmatchesOracleCS = wireCSmatchesOracleCS;
    }

    protected void marshalArguments(OracleNet8Writer writer)
    {
        writer.writeUnsignedInt8(wireCSmatchesOracleCS ? 1 : 0);
    }

    protected void unmarshal(OracleNet8Reader reader) throws UtilException
    {
        RdbmsVersion = reader.readString();
    }
}
