package com.sun.sql.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Opens client sockets.
 */
public class UtilSocketCreator
{
    /**
     * Connects to host:port, giving each try timeoutSeconds, up to tries times. The last failure
     * is thrown. A refused port fails at once, so the tries do not hold up the caller.
     */
    public static Socket getSocket(String host, int port, int timeoutSeconds, int tries)
        throws IOException
    {
        // tries must be at least 1. With 0, the throw below gets null and raises
        // NullPointerException.
        IOException lastException = null;
        for (int i = 0; i < tries; i++)
        {
            Socket socket = new Socket();
            try
            {
                // A timeout of 0 waits without limit, as Socket.connect treats zero.
                socket.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
                return socket;
            }
            catch (IOException e)
            {
                socket.close();
                lastException = e;
            }
        }
        throw lastException;
    }
}
