package com.sun.sql.jdbc.oracle.net8;

import com.sun.sql.jdbc.base.BaseExceptions;
import com.sun.sql.jdbc.base.BaseWarnings;
import com.sun.sql.util.UtilTransliterator;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

/**
 * One Net8 connection to a server: the socket, its reader and writer, and the charsets that text
 * goes over the wire in.
 */
public class OracleNet8Communication
{
    public BaseExceptions exceptions;
    public BaseWarnings warnings;

    public UtilTransliterator transliterator;
    public UtilTransliterator transliteratorForNationalCharset;

    // The largest packet the reader takes. The connect sets the session's size.
    public int maxReceivedPacketSize = 65535;

    private Socket socket;
    private OracleNet8Reader reader;
    private OracleNet8Writer writer;
    // The reader whose reply is still being read, if any.
    private OracleNet8Reader registeredReader;

    public OracleNet8Communication(Socket socket, BaseExceptions exceptions, BaseWarnings warnings)
        throws SQLException
    {
        this.socket = socket;
        this.exceptions = exceptions;
        this.warnings = warnings;
        // A socket that cannot give its streams fails here with the same 08S01 link failure as a
        // failed read or write.
        try
        {
            reader = new OracleNet8Reader(this, socket.getInputStream());
            writer = new OracleNet8Writer(this, socket.getOutputStream());
        }
        catch (IOException e)
        {
            throw linkFailure(e);
        }
    }

    public OracleNet8Reader getReader()
    {
        return reader;
    }

    public OracleNet8Writer getWriter()
    {
        return writer;
    }

    public OracleNet8Reader getRegisteredReader()
    {
        return registeredReader;
    }

    /**
     * Set by the DATA packet once its reply header has been read.
     */
    public void setRegisteredReader(OracleNet8Reader reader)
    {
        registeredReader = reader;
    }

    public void close()
    {
        try
        {
            // Closing the socket also closes its streams, so the reader and writer need no close
            // of their own.
            socket.close();
        }
        catch (IOException e)
        {
            // The connection is gone either way.
        }
    }

    // The exception for a socket that failed while reading or writing.
    SQLException linkFailure(IOException e)
    {
        // The IOException's text becomes the whole message through id 6001. 08S01 is the SQLState
        // class for a communication link failure.
        String args[] = {e.toString()};
        return exceptions.getException(6001, args, "08S01");
    }
}
