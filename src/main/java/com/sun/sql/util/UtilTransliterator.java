package com.sun.sql.util;

import java.nio.charset.Charset;

/**
 * Encodes and decodes text in one charset, for the text that goes over the wire.
 */
public class UtilTransliterator
{
    // Each transliterator name beside the Java charset that carries it.
    private static final String[][] CHARSETS = {
        {"ISO8859-1", "ISO-8859-1"}, {"ISO8859-2", "ISO-8859-2"}, {"ISO8859-3", "ISO-8859-3"},
        {"ISO8859-4", "ISO-8859-4"}, {"ISO8859-5", "ISO-8859-5"}, {"ISO8859-6", "ISO-8859-6"},
        {"ISO8859-7", "ISO-8859-7"}, {"ISO8859-8", "ISO-8859-8"}, {"ISO8859-9", "ISO-8859-9"},
        {"37", "IBM037"}, {"500", "IBM500"}, {"285", "IBM285"}, {"850", "IBM850"},
        {"1253", "windows-1253"}, {"1252", "windows-1252"}, {"273", "IBM273"},
        {"280", "IBM280"}, {"278", "IBM278"}, {"297", "IBM297"}, {"ROMAN8", "hp-roman8"},
        {"EUCJP", "EUC-JP"}, {"SJIS", "Shift_JIS"}, {"EUC_KR", "EUC-KR"},
        {"ORA871", "UTF-8"},        // Oracle's UTF8
        {"UCS2", "UTF-16BE"}
    };

    private Charset charset;

    private UtilTransliterator(Charset charset)
    {
        this.charset = charset;
    }

    /**
     * Returns a transliterator for the name. A name with no transliterator, or whose charset this
     * Java runtime lacks, throws UtilException.
     */
    public static UtilTransliterator GetNewTransliterator(String name) throws UtilException
    {
        // Names match exactly, case included. A null name matches none and ends in the
        // UtilException.
        for (int i = 0; i < CHARSETS.length; i++)
        {
            if (CHARSETS[i][0].equals(name))
            {
                try
                {
                    // Only the first entry with the name is tried.
                    return new UtilTransliterator(Charset.forName(CHARSETS[i][1]));
                }
                catch (IllegalArgumentException e)
                {
                    break;      // charset not in this runtime
                }
            }
        }
        throw new UtilException("No transliterator for the charset " + name + ".");
    }

    public byte[] encode(String text)
    {
        // Characters the charset cannot hold become its replacement bytes; getBytes(Charset) does
        // not throw for them.
        return text.getBytes(charset);
    }

    public String decode(byte[] bytes)
    {
        // Malformed bytes decode to the replacement character rather than failing.
        return new String(bytes, charset);
    }
}
