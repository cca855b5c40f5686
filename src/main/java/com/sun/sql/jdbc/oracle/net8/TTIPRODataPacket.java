package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

/**
 * The protocol exchange (TTC code 1). The request sends the client's protocol version; the reply
 * brings the server string, the server's charset id and its flags.
 */
public class TTIPRODataPacket extends TTIDataPacket
{
    private int proCliVsn;

    public String proSrvStr;
    public int srvCharSet;
    public int srvFlags;

    public TTIPRODataPacket(int proCliVsn)
    {
        this.proCliVsn = proCliVsn;
    }

    protected void marshal(OracleNet8Writer writer)
    {
        // The leading 1 is this packet's TTC code; the client version follows in a single byte.
        writer.writeUnsignedInt8(1);
        writer.writeUnsignedInt8(proCliVsn);
    }

    /**
     * The field order is fixed: server string, two-byte charset id, one-byte flags.
     */
    protected void unmarshal(OracleNet8Reader reader) throws UtilException
    {
        proSrvStr = reader.readString();
        srvCharSet = reader.readUnsignedInt16();
        srvFlags = reader.readUnsignedInt8();
    }
}
