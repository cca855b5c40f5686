/*
 * Pins the hash that deriveKey gives for SCOTT and TIGER without the extra pad block, compared as
 * upper-case hex.
 */
package com.sun.sql.jdbc.oracle.sec;

import static org.junit.Assert.assertEquals;

import java.util.HexFormat;

import org.junit.Test;

public class PasswordCryptoTest
{
    @Test
    public void derivesThePasswordHash() throws Exception
    {
        byte key[] = new PasswordCrypto().deriveKey("SCOTT", "TIGER", false);
        assertEquals("F894844C34402B67", HexFormat.of().withUpperCase().formatHex(key));
    }
}
