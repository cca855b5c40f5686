/*
 * Checks that a known name round-trips text through its charset, ISO8859-7 taking one byte for
 * each Greek letter, and that an unknown name throws UtilException.
 */
package com.sun.sql.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class UtilTransliteratorTest
{
    @Test
    public void knownNamesRoundTripTheirText() throws UtilException
    {
        UtilTransliterator greek = UtilTransliterator.GetNewTransliterator("ISO8859-7");
        assertEquals("Αθήνα", greek.decode(greek.encode("Αθήνα")));
        assertEquals(5, greek.encode("Αθήνα").length);

        UtilTransliterator roman8 = UtilTransliterator.GetNewTransliterator("ROMAN8");
        assertEquals("Crème brûlée", roman8.decode(roman8.encode("Crème brûlée")));
    }

    @Test
    public void anUnknownCharsetHasNoTransliterator()
    {
        assertThrows(UtilException.class, () -> UtilTransliterator.GetNewTransliterator("ORA999"));
    }
}
