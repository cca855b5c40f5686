package com.sun.sql.jdbc.oracle.net8;

/**
 * A function call (TTC code 3): the function code, then its arguments. The function's result,
 * if it has one, comes back under code 8 and is read by unmarshal.
 */
public abstract class TTIFUNDataPacket extends TTIDataPacket
{
    private int function;

    protected TTIFUNDataPacket(int function)
    {
        this.function = function;
    }

    protected void marshal(OracleNet8Writer writer)
    {
        // Code 3 and the function code always come first. Subclasses add arguments only through
        // marshalArguments, which writes nothing by default.
        writer.writeUnsignedInt8(3);
        writer.writeUnsignedInt8(function);
        marshalArguments(writer);
    }

    protected void marshalArguments(OracleNet8Writer writer)
    {
    }
}
