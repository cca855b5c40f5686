package com.sun.sql.util;

/**
 * A failure inside the utility classes, such as a charset with no transliterator or a read past
 * the end of a packet. Callers turn it into an SQLException.
 */
public class UtilException extends Exception
{
    /**
     * This is a checked exception, so each caller must catch it or declare it.
     */
    public UtilException(String message)
    {
        super(message);
    }
}
