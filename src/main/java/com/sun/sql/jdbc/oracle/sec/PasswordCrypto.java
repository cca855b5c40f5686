package com.sun.sql.jdbc.oracle.sec;

import com.sun.sql.jdbc.base.BaseExceptions;

import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES arithmetic of the logon's password encryption. All of it is DES in CBC mode with a
 * zero IV, over whole 8-byte blocks.
 */
public class PasswordCrypto
{
    private static final byte FIXED_KEY[] =
        {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};

    /**
     * Returns the password hash: the upper-cased user name and password, two bytes a character
     * and zero padded to whole blocks, are encrypted with a fixed key; the last block of that is
     * the key to encrypt them again with, and the last block of that is the hash. With
     * cblockForPad, a whole zero block is added where the text already fills its last block.
     */
    public byte[] deriveKey(String user, String password, boolean cblockForPad)
        throws SQLException
    {
        String text = (user + password).toUpperCase();
        int length = text.length() * 2;
        // Two bytes a character: "SCOTT" + "TIGER" is 20 bytes, padded by 4 to 24. Eight
        // characters fill 16 bytes exactly and get 8 more only with cblockForPad.
        int padLength = (length % 8 > 0) ? 8 - length % 8 : (cblockForPad ? 8 : 0);
        byte data[] = new byte[length + padLength];
        for (int i = 0; i < text.length(); i++)
        {
            // High byte first, so each character goes in as its UTF-16 code unit in big-endian
            // order.
            data[i * 2] = (byte) (text.charAt(i) >> 8);
            data[i * 2 + 1] = (byte) text.charAt(i);
        }
        byte encrypted[] = des(Cipher.ENCRYPT_MODE, FIXED_KEY, data);
        encrypted = des(Cipher.ENCRYPT_MODE, lastBlock(encrypted), data);
        return lastBlock(encrypted);
    }

    /**
     * Returns the session key: the server's key decrypted with the derived key.
     */
    public byte[] mixKeys(byte[] derivedKey, byte[] serverKey) throws SQLException
    {
        // serverKey must be whole 8-byte blocks and derivedKey 8 bytes; anything else ends in
        // error 7003 from des.
        return des(Cipher.DECRYPT_MODE, derivedKey, serverKey);
    }

    public byte[] encryptBlocks(byte[] key, byte[] data) throws SQLException
    {
        return des(Cipher.ENCRYPT_MODE, key, data);
    }

    /**
     * Needs at least 8 bytes; a shorter array makes copyOfRange throw.
     */
    private static byte[] lastBlock(byte[] data)
    {
        return Arrays.copyOfRange(data, data.length - 8, data.length);
    }

    private static byte[] des(int mode, byte[] key, byte[] data) throws SQLException
    {
        try
        {
            // NoPadding leaves the padding to the callers, and data that is not a multiple of 8 is
            // refused.
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
            return cipher.doFinal(data);
        }
        catch (GeneralSecurityException e)
        {
            // A key or a block of the wrong length, from the server.
            throw new BaseExceptions().getException(7003, "08001");
        }
    }
}
