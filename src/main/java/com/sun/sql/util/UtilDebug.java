package com.sun.sql.util;

/**
 * Debug checks that report and let the caller go on.
 */
public class UtilDebug
{
    /**
     * Reports the message on standard error when the condition is false, then returns.
     */
    public static void assert_(String message, boolean condition)
    {
        // The caller builds the message even when the condition holds.
        if (!condition)
        {
            System.err.println("Assertion failed: " + message);
        }
    }
}
