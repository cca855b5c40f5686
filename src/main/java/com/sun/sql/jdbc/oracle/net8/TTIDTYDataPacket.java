package com.sun.sql.jdbc.oracle.net8;

/**
 * The data type exchange (TTC code 2): the charset the client sends text in and reads it in, and
 * the flags. The server answers with the code alone.
 */
public class TTIDTYDataPacket extends TTIDataPacket
{
    public short cliRIn;
    public short cliRout;
    public byte flags;

    protected void marshal(OracleNet8Writer writer)
    {
        writer.writeUnsignedInt8(2);
        // Written in the field order cliRIn, cliRout, flags. A negative short goes as its low 16
        // bits, e.g. -1 as FF FF.
        writer.writeUnsignedInt16(cliRIn);
        writer.writeUnsignedInt16(cliRout);
        writer.writeUnsignedInt8(flags);
    }
}
