package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

/**
 * The error and status message (TTC code 4): the return code, the ORA error number or zero,
 * and its message.
 */
public class TTIOERDataPacket extends TTIDataPacket
{
    public int retCode;
    public String errMsg;

    protected void unmarshal(OracleNet8Reader reader) throws UtilException
    {
        // The code is read as a signed 32-bit value; zero means no error.
        retCode = reader.readInt32();
        errMsg = reader.readString();
    }

    /**
     * Returns the SQLState for the return code.
     */
    public String getSQLState()
    {
        // Only these three codes have states of their own; every other code, zero included, gives
        // HY000.
        switch (retCode)
        {
            case 900:       // invalid SQL statement
                return "42000";
            case 1017:      // invalid username/password
                return "28000";
            case 1086:      // savepoint never established
                return "3B001";
            default:
                return "HY000";
        }
    }
}
