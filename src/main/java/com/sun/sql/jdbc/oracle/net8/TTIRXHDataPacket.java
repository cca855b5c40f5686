package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

/**
 * The row header (TTC code 6) before row data: the number of columns in each row.
 */
public class TTIRXHDataPacket extends TTIDataPacket
{
    public int numColumns;

    protected void unmarshal(OracleNet8Reader reader) throws UtilException
    {
        // Each header replaces the count read from the one before it.
        numColumns = reader.readUnsignedInt16();
    }
}
