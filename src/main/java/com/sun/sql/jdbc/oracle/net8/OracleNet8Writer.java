package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilTransliterator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Builds the body of the next TNS packet and sends it. Numbers are big-endian.
 */
public class OracleNet8Writer
{
    private OracleNet8Communication comm;
    private OutputStream out;
    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    private UtilTransliterator transliterator;

    OracleNet8Writer(OracleNet8Communication comm, OutputStream out)
    {
        this.comm = comm;
        this.out = out;
    }

    public void setTransliterator(UtilTransliterator transliterator)
    {
        this.transliterator = transliterator;
    }

    public void writeUnsignedInt8(int value)
    {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so callers need not mask.
        body.write(value);
    }

    public void writeUnsignedInt16(int value)
    {
        body.write(value >> 8);
        body.write(value);
    }

    public void writeInt32(int value)
    {
        // Signed values go as their 32-bit pattern, e.g. -1 writes FF FF FF FF.
        writeUnsignedInt16(value >>> 16);
        writeUnsignedInt16(value);
    }

    /**
     * Writes text: a 2-byte length, then the bytes in the session's charset; ASCII before the
     * charset is chosen.
     */
    public void writeString(String text)
    {
        byte bytes[] = (transliterator == null)
            ? text.getBytes(StandardCharsets.ISO_8859_1) : transliterator.encode(text);
        // The length is the encoded byte count, not the number of chars.
        writeUnsignedInt16(bytes.length);
        body.write(bytes, 0, bytes.length);
    }

    /**
     * Sends the body written so far as one packet of the type, behind its 8-byte header.
     */
    void sendPacket(int type) throws SQLException
    {
        // The length includes the 8-byte header, e.g. a 12-byte body is sent as length 20.
        int length = body.size() + 8;
        byte packet[] = new byte[length];
        // The checksum, reserved and header checksum bytes stay zero.
        packet[0] = (byte) (length >> 8);
        packet[1] = (byte) length;
        packet[4] = (byte) type;
        System.arraycopy(body.toByteArray(), 0, packet, 8, body.size());
        // Reset before the write, so a failed send does not carry this body into the next packet.
        body.reset();
        try
        {
            out.write(packet);
            out.flush();
        }
        catch (IOException e)
        {
            throw comm.linkFailure(e);
        }
    }
}
