package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilTransliterator;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads TNS packets from the socket, and the fields of the current packet's body. Numbers are
 * big-endian.
 */
public class OracleNet8Reader
{
    private OracleNet8Communication comm;
    private DataInputStream in;
    /**
     * Empty until the first packet, so atEnd is true and every read throws before then.
     */
    private byte[] body = new byte[0];
    private int pos = 0;

    private UtilTransliterator transliterator;
    private UtilTransliterator transliteratorForNationalCharset;

    OracleNet8Reader(OracleNet8Communication comm, InputStream in)
    {
        this.comm = comm;
        this.in = new DataInputStream(in);
    }

    public void setTransliterator(UtilTransliterator transliterator)
    {
        this.transliterator = transliterator;
    }

    public void setTransliteratorForNationalCharacterSet(UtilTransliterator transliterator)
    {
        transliteratorForNationalCharset = transliterator;
    }

    /**
     * Reads the next packet: the 8-byte header (length, checksum, type, reserved, header
     * checksum), then the body, which the read methods below go through. Returns the type.
     */
    int readPacket() throws SQLException
    {
        try
        {
            int length = in.readUnsignedShort();
            // The checksums and the reserved byte are read and dropped unchecked.
            in.readUnsignedShort();
            int type = in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedShort();
            // The length counts the 8-byte header, so below 8 there is no body. A length over the
            // limit is refused before any allocation; e.g. length 20 leaves a 12-byte body.
            if (length < 8 || length > comm.maxReceivedPacketSize)
                throw comm.exceptions.getException(7002, "08001");
            body = new byte[length - 8];
            // readFully waits for the whole body. A stream that ends first throws EOFException,
            // which becomes a link failure.
            in.readFully(body);
            pos = 0;
            return type;
        }
        catch (IOException e)
        {
            throw comm.linkFailure(e);
        }
    }

    boolean atEnd()
    {
        return pos >= body.length;
    }

    public int readUnsignedInt8() throws UtilException
    {
        // & 0xFF turns the signed byte into 0..255.
        return readBytes(1)[0] & 0xFF;
    }

    public int readUnsignedInt16() throws UtilException
    {
        return (readUnsignedInt8() << 8) | readUnsignedInt8();
    }

    public int readInt32() throws UtilException
    {
        // Two 16-bit halves; bytes 80 00 00 01 give 0x80000001, which is negative as an int.
        return (readUnsignedInt16() << 16) | readUnsignedInt16();
    }

    public byte[] readBytes(int count) throws UtilException
    {
        // Checked before copying, so a failed read leaves pos unchanged.
        if (pos + count > body.length)
            throw new UtilException("Read past the end of the packet.");
        byte bytes[] = new byte[count];
        System.arraycopy(body, pos, bytes, 0, count);
        pos += count;
        return bytes;
    }

    /**
     * Reads text: a 2-byte length, then the bytes in the session's charset. Before the charset
     * is chosen, the text of the connect and the protocol exchange is ASCII.
     */
    public String readString() throws UtilException
    {
        byte bytes[] = readBytes(readUnsignedInt16());
        // ISO-8859-1 maps each byte to one char, so no byte is lost.
        if (transliterator == null)
            return new String(bytes, StandardCharsets.ISO_8859_1);
        return transliterator.decode(bytes);
    }
}
