package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.util.UtilException;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The DATA packet (type 6): 2 bytes of data flags, then TTC messages. A request sends the
 * messages appended to it; a reply is read one message at a time, each behind its TTC code.
 */
public class OracleNet8NSPTDAPacket
{
    private OracleNet8Communication comm;
    private ArrayList<TTIDataPacket> subpackets = new ArrayList<TTIDataPacket>();

    public OracleNet8Reader reader;

    public OracleNet8NSPTDAPacket(OracleNet8Communication comm)
    {
        this.comm = comm;
        // The reader is fixed when the packet is made and is the connection's only reader.
        reader = comm.getReader();
    }

    public void appendTTISubPacket(TTIDataPacket p)
    {
        subpackets.add(p);
    }

    public void sendRequest() throws SQLException
    {
        OracleNet8Writer writer = comm.getWriter();
        writer.writeUnsignedInt16(0);       // data flags
        for (TTIDataPacket p : subpackets)
            p.marshal(writer);
        // Cleared before the send, so the next request does not repeat these messages, even if
        // sending throws.
        subpackets.clear();
        writer.sendPacket(6);
    }

    /**
     * Reads the reply packet and registers the reader until the reply has been read.
     */
    public void receiveReply() throws SQLException
    {
        // Any reply type but DATA is a protocol error: 7002 with SQLState 08001.
        if (reader.readPacket() != 6)
            throw comm.exceptions.getException(7002, "08001");
        // Registered before the flags are read, so the reader stays marked even if that read
        // fails.
        comm.setRegisteredReader(reader);
        try
        {
            reader.readUnsignedInt16();     // data flags
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Returns the TTC code of the next message in the reply, -1 at its end.
     */
    public int getNextTTCCode() throws SQLException
    {
        // Checked before reading, so a reply ending right after a message gives -1 rather than a
        // read error.
        if (reader.atEnd())
            return -1;
        try
        {
            return reader.readUnsignedInt8();
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }
    }

    /**
     * Reads the message after its TTC code into p.
     */
    public void getNextNextTTISubpacket(TTIDataPacket p) throws SQLException
    {
        try
        {
            p.unmarshal(reader);
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }
    }
}
