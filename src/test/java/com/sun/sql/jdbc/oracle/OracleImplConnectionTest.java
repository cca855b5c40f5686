/*
 * Tests two parts of OracleImplConnection without a full logon: the password encryption of the
 * second logon step, checked by decrypting its output with the session key, and reply processing,
 * fed hand-built TNS data packets through a loopback socket pair.
 */
package com.sun.sql.jdbc.oracle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.sun.sql.jdbc.oracle.net8.OracleNet8Communication;
import com.sun.sql.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OCOMMIT;
import com.sun.sql.jdbc.oracle.net8.TTIOERDataPacket;
import com.sun.sql.jdbc.oracle.sec.PasswordCrypto;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HexFormat;

import org.junit.Test;

public class OracleImplConnectionTest
{
    /** A TNS packet of the type: the 8-byte header, then the body. */
    static byte[] packet(int type, int... body)
    {
        // The length counts the 8-byte header and goes big-endian into bytes 0 and 1, the type
        // into byte 4, with every other header byte left zero; packet(6, 0, 0, 5), for example, is
        // 12 bytes long.
        byte packet[] = new byte[body.length + 8];
        packet[0] = (byte) (packet.length >> 8);
        packet[1] = (byte) packet.length;
        packet[4] = (byte) type;
        for (int i = 0; i < body.length; i++)
            packet[i + 8] = (byte) body[i];
        return packet;
    }

    @Test
    public void encryptedPasswordDecryptsWithTheSessionKey() throws Exception
    {
        PasswordCrypto crypto = new PasswordCrypto();
        byte sessionKey[] = HexFormat.of().parseHex("0123456789ABCDEF");
        // Builds the server's key the way the server does, encrypting the session key under the
        // password hash.
        byte serverKey[] = crypto.encryptBlocks(crypto.deriveKey("SCOTT", "TIGER", false), sessionKey);

        byte hex[] = new OracleImplConnection(null).encryptPassword("SCOTT", "TIGER", serverKey);
        // TIGER is 5 bytes, zero padded to one 8-byte block, so the output is 16 hex digits plus
        // one digit for the 3 pad bytes (8 - 5).
        assertEquals(17, hex.length);
        assertEquals('3', hex[16]);         // three pad bytes
        String digits = new String(hex, 0, 16, StandardCharsets.US_ASCII);
        assertEquals(digits.toUpperCase(), digits);
        byte password[] = crypto.mixKeys(sessionKey, HexFormat.of().parseHex(digits));
        assertEquals("TIGER\0\0\0", new String(password, StandardCharsets.US_ASCII));
    }

    @Test
    public void processReplyReadsErrorsAndRejectsUnknownCodes() throws Exception
    {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(listener.getInetAddress(), listener.getLocalPort());
             Socket server = listener.accept())
        {
            OracleImplConnection connection = new OracleImplConnection(null);
            connection.comm = new OracleNet8Communication(client, connection.exceptions,
                                                          connection.warnings);
            connection.NSPTDAPacket = new OracleNet8NSPTDAPacket(connection.comm);
            connection.gTTIoer = new TTIOERDataPacket();
            OutputStream out = server.getOutputStream();

            // Data flags, then an error message: return code 1017 and its text.
            out.write(packet(6, 0, 0, 4, 0, 0, 0x03, 0xF9, 0, 3, 'O', 'R', 'A'));
            connection.NSPTDAPacket.receiveReply();
            assertEquals(0, connection.processReply(new TTIFUN_OCOMMIT()));
            assertEquals(1017, connection.gTTIoer.retCode);
            assertEquals("ORA", connection.gTTIoer.errMsg);

            // TTC code 5 is not handled by processReply, which throws with SQLState 08001.
            out.write(packet(6, 0, 0, 5));
            connection.NSPTDAPacket.receiveReply();
            SQLException e = assertThrows(SQLException.class,
                                          () -> connection.processReply(new TTIFUN_OCOMMIT()));
            assertEquals("08001", e.getSQLState());
        }
    }
}
