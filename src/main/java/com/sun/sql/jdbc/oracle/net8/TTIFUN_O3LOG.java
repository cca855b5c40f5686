package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

/**
 * One half of the two-step logon. The first (function 82) sends the user name and gets back the
 * key to encrypt the password with; the second (function 81) sends the user name again with the
 * encrypted password.
 */
public class TTIFUN_O3LOG extends TTIFUNDataPacket
{
    private String user;
    private String password;
    private boolean wireCSmatchesOracleCS;
    private byte encryptionKey[];

    public TTIFUN_O3LOG(boolean secondStep, String user, String password,
                        boolean wireCSmatchesOracleCS)
    {
        super(secondStep ? 81 : 82);
        this.user = user;
        this.password = password;
        this.wireCSmatchesOracleCS = wireCSmatchesOracleCS;
    }

    /**
     * Both steps send the same three fields in this order; in the first step, password is whatever
     * the caller passed.
     */
    protected void marshalArguments(OracleNet8Writer writer)
    {
        writer.writeString(user);
        writer.writeString(password);
        writer.writeUnsignedInt8(wireCSmatchesOracleCS ? 1 : 0);
    }

    protected void unmarshal(OracleNet8Reader reader) throws UtilException
    {
        // The key's length comes in one byte, so the key holds at most 255 bytes.
        encryptionKey = reader.readBytes(reader.readUnsignedInt8());
    }

    public byte[] getEncryptionKey()
    {
        return encryptionKey;
    }
}
