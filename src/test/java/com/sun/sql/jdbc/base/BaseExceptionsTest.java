/*
 * Checks both forms of getException: with message arguments, the first argument becomes the
 * message and the given SQLState and vendor code are kept; without them, code 7009 supplies a
 * message about the isolation level and becomes the error code.
 */
package com.sun.sql.jdbc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class BaseExceptionsTest
{
    @Test
    public void exceptionsCarryTheirMessageStateAndCode()
    {
        BaseExceptions exceptions = new BaseExceptions();
        String args[] = {"ORA-01017: invalid username/password; logon denied"};
        SQLException e = exceptions.getException(6001, args, "28000", 1017);
        assertEquals(args[0], e.getMessage());
        assertEquals("28000", e.getSQLState());
        assertEquals(1017, e.getErrorCode());

        e = exceptions.getException(7009, "HY024");
        assertTrue(e.getMessage(), e.getMessage().contains("isolation level"));
        assertEquals("HY024", e.getSQLState());
        assertEquals(7009, e.getErrorCode());
    }
}
