package com.sun.sql.jdbc.oracle;

import com.sun.sql.jdbc.base.BaseImplConnection;
import com.sun.sql.jdbc.base.BaseImplStatement;
import com.sun.sql.jdbc.oracle.net8.OracleNet8Communication;
import com.sun.sql.jdbc.oracle.net8.OracleNet8NSPTACPacket;
import com.sun.sql.jdbc.oracle.net8.OracleNet8NSPTCNPacket;
import com.sun.sql.jdbc.oracle.net8.OracleNet8NSPTDAPacket;
import com.sun.sql.jdbc.oracle.net8.OracleNet8NSPTRDPacket;
import com.sun.sql.jdbc.oracle.net8.OracleNet8NSPTRFPacket;
import com.sun.sql.jdbc.oracle.net8.TTIDTYDataPacket;
import com.sun.sql.jdbc.oracle.net8.TTIFUNDataPacket;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_O3LOG;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OALL7;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OCOMMIT;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OCOMOFF;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OCOMON;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OLOGOFF;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OOPEN;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OROLLBACK;
import com.sun.sql.jdbc.oracle.net8.TTIFUN_OVERSION;
import com.sun.sql.jdbc.oracle.net8.TTIOERDataPacket;
import com.sun.sql.jdbc.oracle.net8.TTIPRODataPacket;
import com.sun.sql.jdbc.oracle.net8.TTIRXHDataPacket;
import com.sun.sql.jdbc.oracle.sec.PasswordCrypto;
import com.sun.sql.util.UtilDebug;
import com.sun.sql.util.UtilException;
import com.sun.sql.util.UtilSocketCreator;
import com.sun.sql.util.UtilTransliterator;

import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TimeZone;


/**
 * This class is the implementation portion of the JDBC Connection object.
 *
 * <p><b>JDBC driver implementation notes:</b><br>
 * On connect, the ALTER SESSION SET TIME_ZONE...
 * sets the session time zone.<br> 
 * The NLS timestamp formats are also set on connect.<br>
 */
public class OracleImplConnection extends BaseImplConnection
{
    private static String footprint = "$Revision:   3.17.1.17  $";

    public OracleConnection connection;

    public String OraVersionString = null;      // Reported by server
    public boolean supportsTimestamp = false;   // False for version 8 servers

    public String user;
    public String database;

    protected int byteOrder;

    private boolean allowMaxFloat = false;

    public boolean refCursorSupport = true;

    public boolean CatalogIncludesSynonyms = false;

    public boolean FetchTSWTZasTimestamp = false;

    private short auxiliaryCursorid = 0;        // zero is an invalid cursorid

    public  OracleNet8Communication comm;       // Used by OracleImplStatement

    private UtilTransliterator transliterator = null;

    public short currentOraCharset;
    // originalReportedOraCharset - the charset reported by first trip
    // to the server. currentOraCharset may be altered in open() when
    // no transliterator exists for the reported charset.
    public short originalReportedOraCharset;

    public short originalReportedOraNCharset = 0;     // id for the NCHAR national fixed width charset ID

    public boolean wireCSmatchesOracleCS = true;

    public int SessionTimeZoneOffsetMillis = 0;     // The Oracle session time zone

    public TTIOERDataPacket gTTIoer;

    public OracleNet8NSPTDAPacket NSPTDAPacket;

    SQLException myException;

    public Hashtable procParamInfoHashtable = null;

    public OracleImplConnection(OracleConnection connection)
    {
        this.connection = connection;
    }

    public boolean supportsQueryTimeout()
    {
        return true;
    }

    public boolean supportsCancel()
    {
        return true;
    }

    public boolean supportsSelectStarCommaColumn()
    {
        return false;
    }

    protected boolean supportsRowId()
    {
        return true;
    }

    public String getUser()
    {
        return user;
    }

    /**
     * Returns whether the allowMaxFloat connection property was set to true.
     */
    public boolean getAllowMaxFloat()
    {
        return allowMaxFloat;
    }

    /**
     * Specify how to insert empty rows.
     */
    public int getEmptyRowInsertSyntax()
    {
        return 3;
    }

    /**
     * Sends auto-commit off. The server's error is rethrown as 6001, with its SQLState and code.
     */
    protected void startManualTransactionMode() throws SQLException
    {
        TTIFUN_OCOMOFF ocomoff = new TTIFUN_OCOMOFF();
        NSPTDAPacket.appendTTISubPacket(ocomoff);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        processReply(ocomoff);
        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            myException =
                comm.exceptions.getException(6001, args, gTTIoer.getSQLState(), gTTIoer.retCode);
            throw myException;
        }
    }

    protected int getTransactionIsolation() throws SQLException
    {
        return java.sql.Connection.TRANSACTION_READ_COMMITTED;   // Always reported as read committed
    }

    /**
     * Sets the transaction's isolation level to the level given.
     * The level determines how transactions are handled.
     *
     * @param level the transaction isolation level
     * @exception SQLException if a database access error occurs
     */
    protected void setTransactionIsolation(int level) throws SQLException
    {
        String sql;
        // Only serializable and read committed are accepted. Any other level throws HY024 before
        // anything is sent.
        switch (level)
        {
            case java.sql.Connection.TRANSACTION_SERIALIZABLE:
                sql = "set transaction isolation level serializable";
                break;
            case java.sql.Connection.TRANSACTION_READ_COMMITTED:
                sql = "set transaction isolation level read committed";
                break;
            default:
                throw super.exceptions.getException(7009, "HY024");
        }

        short cid = getAuxiliaryCursorid();
        TTIFUN_OALL7 oall = new TTIFUN_OALL7(cid);
        oall.SetOptions(32801);
        oall.SetSqlStmt(sql, wireCSmatchesOracleCS);
        NSPTDAPacket.appendTTISubPacket(oall);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        processReply(oall);

        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            throw comm.exceptions.getException(6001,
                                               args,
                                               gTTIoer.getSQLState(),
                                               gTTIoer.retCode);
        }
    }

    /**
     * Gets this connection's current catalog name.
     *
     * <p><B>Note:</B> Drivers should return a non-null value. Return an
     * empty SQL string otherwise.
     *
     * @return the current catalog name or "" if none exists
     * @exception SQLException if a database access error occurs
     */
    protected String getCatalog() throws SQLException
    {
        return "";
    }

    /**
     * Logs on and sets up the session, in this order: connect, protocol exchange, charset choice,
     * data type exchange, a two-step logon, auto-commit on, server version, then the session time
     * zone and NLS settings. Each step depends on the state the steps before it leave in comm and
     * NSPTDAPacket.
     */
    public void open() throws SQLException
    {
        user = super.connectProps.get("user");

        boolean mixedCapsUser = false;
        // Convert user to all caps if not quoted.

        if (user.indexOf("\"") == -1)
        {
            int l = user.length();
            for (int i = 0; i < l; i++)
            {
                char ch = user.charAt(i);
                if ((ch >= 'a') && (ch <= 'z'))
                {
                    mixedCapsUser = true;
                    break;
                }
            }
            user = user.toUpperCase();
        }

        String password = super.connectProps.get("password");

        String allowMaxFloatString = null;
        try
        {
            allowMaxFloatString = super.connectProps.get("allowMaxFloat");
        }
        catch (Exception e)
        { // key does not exist
            allowMaxFloatString = null;
        }

        if ((allowMaxFloatString != null)
            && allowMaxFloatString.equalsIgnoreCase("true"))
        {
            allowMaxFloat = true;
        }

        String CatalogIncludesSynonymsString =  super.connectProps.get("CatalogIncludesSynonyms");
        // connectProps is expected to return a non-null value for this key and the two after it,
        // since equalsIgnoreCase is called on the result with no null check.
        if (CatalogIncludesSynonymsString.equalsIgnoreCase("true"))
            CatalogIncludesSynonyms = true;
        else
            CatalogIncludesSynonyms = false;

        String refCursorSupportString =  super.connectProps.get("refCursorSupport");
        if (refCursorSupportString.equalsIgnoreCase("false"))
            this.refCursorSupport = false;
        else
            this.refCursorSupport = true;

        String FetchTSWTZasTimestampString =  super.connectProps.get("FetchTSWTZasTimestamp");
        if (FetchTSWTZasTimestampString.equalsIgnoreCase("true"))
            this.FetchTSWTZasTimestamp = true;
        else
            this.FetchTSWTZasTimestamp = false;


        gTTIoer = new TTIOERDataPacket();
        // Zero marks the auxiliary cursor as not yet opened. The first getAuxiliaryCursorid() call
        // then opens a cursor on the new connection.
        auxiliaryCursorid = 0; // make first call to a stmt create the real cid
        this.makeConnection();
        if (mixedCapsUser)
            super.warnings.add(7019);  // User names of mixed case are uppercased

        NSPTDAPacket = new OracleNet8NSPTDAPacket(comm);

        TTIPRODataPacket tPROPkt = new TTIPRODataPacket(8);
        NSPTDAPacket.appendTTISubPacket(tPROPkt);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();

        // The protocol reply must begin with TTC code 1. Anything else fails the connect with
        // 08001.
        if (NSPTDAPacket.getNextTTCCode() != 1)
            throw super.exceptions.getException(7002, "08001");

        NSPTDAPacket.getNextNextTTISubpacket(tPROPkt);
        // Only the text after the last '-' of the server string is kept. A later version reply may
        // replace it.
        int vStrIndex = tPROPkt.proSrvStr.lastIndexOf('-');
        if (vStrIndex >= 0)
        {
            // Save the last section of the version string.
            OraVersionString = tPROPkt.proSrvStr.substring(vStrIndex + 1);
        }

        // The server's charset id is reported in srvCharSet.
        currentOraCharset = (short) tPROPkt.srvCharSet;
        // The charset the server reported is kept here, because currentOraCharset may be replaced
        // by 871 below.
        originalReportedOraCharset = currentOraCharset;     

        wireCSmatchesOracleCS = true;
        try {
            boolean isValidCharset = false;

            try {                
                String javaCharsetName;               

                // Get the transliterator for the server's charset.

                switch(currentOraCharset)
                {
                // Server charset ids are mapped to the transliterator names known to
                // UtilTransliterator. Ids not listed become "ORA" plus the id, for example
                // "ORA999".
                case 1:
                case 31:
                case 46:
                    javaCharsetName = "ISO8859-1";
                    break;
                case 5:
                    javaCharsetName = "37";
                    break;
                case 6:
                    javaCharsetName = "500";
                    break;
                case 8:
                    javaCharsetName = "285";
                    break;
                case 10:
                    javaCharsetName = "850";
                    break;
                case 32:
                    javaCharsetName = "ISO8859-2";
                    break;
                case 33:
                    javaCharsetName = "ISO8859-3";
                    break;
                case 34:
                    javaCharsetName = "ISO8859-4";
                    break;
                case 35:
                    javaCharsetName = "ISO8859-5";
                    break;
                case 36:
                    javaCharsetName = "ISO8859-6";
                    break;
                case 37:
                    javaCharsetName = "ISO8859-7";
                    break;
                case 38:
                    javaCharsetName = "ISO8859-8";
                    break;
                case 39:
                    javaCharsetName = "ISO8859-9";
                    break;
                case 174:
                    javaCharsetName = "1253";
                    break;
                case 178:
                    javaCharsetName = "1252";
                    break;
                case 180:
                    javaCharsetName = "273";
                    break;
                case 181:
                    javaCharsetName = "280";
                    break;
                case 183:
                    javaCharsetName = "278";
                    break;
                case 186:
                    javaCharsetName = "297";
                    break;
                case 261:
                case 351:
                case 352:
                    javaCharsetName = "ROMAN8";
                    break;
                case 830:
                    javaCharsetName = "EUCJP";
                    break;
                case 832:
                    javaCharsetName = "SJIS";
                    break;
                case 840:
                    javaCharsetName = "EUC_KR";
                    break;
                case 872:
                case 873:
                    javaCharsetName = "ORA871";
                    break;
                default:               
                    // assume Oracle charset name is same as java charset name.
                    javaCharsetName = "ORA" + String.valueOf(currentOraCharset);
                    break;
                }
                isValidCharset = true;
                wireCSmatchesOracleCS = true;

                // If no transliterator exists for the name, UtilException sends control to the
                // fallback below, which switches the wire charset to 871.
                transliterator = UtilTransliterator.GetNewTransliterator(javaCharsetName);              
            }
            catch (UtilException ue)
            {
                isValidCharset = false;
            }

            // In the fallback case, wireCSmatchesOracleCS becomes false. Every SetSqlStmt and
            // O3LOG call after this passes that flag, so the client side knows the wire charset
            // differs from the database charset.
            if (isValidCharset == false)  
            {
                // No transliterator for the server's charset: fall back to charset 871.
                wireCSmatchesOracleCS = false;
                tPROPkt.srvFlags = 0x02;
                currentOraCharset = 871;
                transliterator = UtilTransliterator.GetNewTransliterator("ORA871");

            }
            // The same transliterator is set on comm, its reader and its writer, so text is
            // encoded and decoded in one charset.
            comm.transliterator = transliterator; 
            comm.getReader().setTransliterator (transliterator);
            comm.getWriter().setTransliterator (transliterator);
        }
        catch (UtilException e)
        {
            throw comm.exceptions.getException(e);
        }            

        TTIDTYDataPacket tDTYPkt = new TTIDTYDataPacket();
        // The data type exchange sends the charset chosen above, which may be the fallback 871,
        // and not the one the server reported.
        tDTYPkt.cliRIn = currentOraCharset;
        tDTYPkt.cliRout = currentOraCharset;
        tDTYPkt.flags = (byte) tPROPkt.srvFlags;

        NSPTDAPacket.appendTTISubPacket(tDTYPkt);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();

        if (NSPTDAPacket.getNextTTCCode() != 2)
            throw super.exceptions.getException(7002, "08001");

        NSPTDAPacket.getNextNextTTISubpacket(tDTYPkt);
        // First logon step: the user name only. The reply carries the key used to encrypt the
        // password.
        TTIFUN_O3LOG o3LOG = new TTIFUN_O3LOG(false, user, "", wireCSmatchesOracleCS);


        NSPTDAPacket.appendTTISubPacket(o3LOG);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        // retCode is cleared before each logon reply. processReply also resets it itself.
        gTTIoer.retCode = 0;
        processReply(o3LOG);
        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            myException =
                comm.exceptions.getException(6001, args, gTTIoer.getSQLState(), gTTIoer.retCode);
            throw myException;
        }

        // Encrypt the password, send again.
        byte o3LOGencryption[] = encryptPassword(user, password, o3LOG.getEncryptionKey());

        // encryptPassword() returns hex digit bytes; make them into a String.
        
        String passEncrypted;
        try
        {
            // encryptPassword returns ASCII hex digits, so Cp1252 turns them into a string one
            // byte per character. The fallback to the default charset gives the same text for
            // these digits.
            passEncrypted = new String(o3LOGencryption, "Cp1252");
        }
        catch (UnsupportedEncodingException a)
        {
            passEncrypted = new String(o3LOGencryption);
        }
        
        // Second logon step: the user name again, with the encrypted password.
        o3LOG = new TTIFUN_O3LOG(true, user, passEncrypted, wireCSmatchesOracleCS);

        NSPTDAPacket.appendTTISubPacket(o3LOG);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        gTTIoer.retCode = 0;
        processReply(o3LOG);
        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            myException =
                comm.exceptions.getException(6001, args, gTTIoer.getSQLState(), gTTIoer.retCode);
            throw myException;
        }

        // Turn auto-commit ON
        this.stopManualTransactionMode();

        TTIFUN_OVERSION oversion = new TTIFUN_OVERSION(wireCSmatchesOracleCS);
        NSPTDAPacket.appendTTISubPacket(oversion);

        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();

        gTTIoer.retCode = 0;
        processReply(oversion);
        // If the version request fails, the version from the protocol exchange is kept and
        // supportsTimestamp stays false.
        if (gTTIoer.retCode == 0)
        {
            // The version is taken as the text between "Release " and the next " -".
            // supportsTimestamp is false only when that text starts with '8'.
            int indexString = oversion.RdbmsVersion.indexOf("Release ") + 8;
            int endIndex = oversion.RdbmsVersion.indexOf(" -", indexString);
            if (indexString > 7 && (endIndex > 0 & endIndex > indexString))
            {
                OraVersionString = oversion.RdbmsVersion.substring(indexString, endIndex);
                supportsTimestamp = (OraVersionString.charAt(0) != '8');
            }
        }

        // Specify NLS formats to match the way Java formats things.
        short cid = getAuxiliaryCursorid();
        TTIFUN_OALL7 oall = new TTIFUN_OALL7(cid, 32881);
        // Only the raw offset of the JVM default zone is used, so daylight saving time is ignored.
        // For example, -19800000 ms gives hours = -5 and mins = (-19800000 + 18000000) / 60000 =
        // -30. The sign is then dropped, and the statement sends '-5:30'.
        SessionTimeZoneOffsetMillis = TimeZone.getDefault().
            getRawOffset();

        int hours = (SessionTimeZoneOffsetMillis / 3600000);
        int mins = (SessionTimeZoneOffsetMillis - hours * 3600000) / 60000;
        if (mins < 0)
            mins = -mins; // get rid of sign for mins        

        oall.SetOptions(32801);
        oall.SetSqlStmt("ALTER SESSION SET TIME_ZONE = '" + hours + ":" + mins + "'",
                        wireCSmatchesOracleCS);
        oall.SetBindArraySize(0);
        oall.SetDefineArraySize(0);
        oall.SetFetchArraySize(1);

        NSPTDAPacket.appendTTISubPacket(oall);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        processReply(oall);
        // Each session statement runs only if every one before it succeeded. The first failure is
        // thrown after the last one.
        if (gTTIoer.retCode == 0)
        {
            oall.SetSqlStmt(
                            "ALTER SESSION SET NLS_TIMESTAMP_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF'",
                            wireCSmatchesOracleCS);
            oall.SetBindArraySize(0);
            oall.SetDefineArraySize(0);
            oall.SetFetchArraySize(1);

            NSPTDAPacket.appendTTISubPacket(oall);
            NSPTDAPacket.sendRequest();
            NSPTDAPacket.receiveReply();
            processReply(oall);
        }
        if (gTTIoer.retCode == 0)
        {
            oall.SetSqlStmt("ALTER SESSION SET NLS_TIMESTAMP_TZ_FORMAT = 'YYYY-MM-DD HH24:MI:SS.FF TZH:TZM'",
                            wireCSmatchesOracleCS);
            oall.SetBindArraySize(0);
            oall.SetDefineArraySize(0);
            oall.SetFetchArraySize(1);

            NSPTDAPacket.appendTTISubPacket(oall);
            NSPTDAPacket.sendRequest();
            NSPTDAPacket.receiveReply();
            processReply(oall);
        }
        // Load the locale
        String country = System.getProperty("user.country");

        String language = System.getProperty("user.language");

        /* Switch the session to Japanese when the locale is ja and JP */
        if (language.equalsIgnoreCase("ja") && country.equalsIgnoreCase("JP"))
        {
            if (gTTIoer.retCode == 0)
            {
                oall.SetSqlStmt("ALTER SESSION SET NLS_LANGUAGE = 'JAPANESE'", wireCSmatchesOracleCS);
                oall.SetBindArraySize(0);
                oall.SetDefineArraySize(0);
                oall.SetFetchArraySize(1);

                NSPTDAPacket.appendTTISubPacket(oall);
                NSPTDAPacket.sendRequest();
                NSPTDAPacket.receiveReply();
                processReply(oall);
            }
            if (gTTIoer.retCode == 0)
            {
                oall.SetSqlStmt(
                                "ALTER SESSION SET NLS_TERRITORY = 'JAPAN'", wireCSmatchesOracleCS);
                oall.SetBindArraySize(0);
                oall.SetDefineArraySize(0);
                oall.SetFetchArraySize(1);

                NSPTDAPacket.appendTTISubPacket(oall);
                NSPTDAPacket.sendRequest();
                NSPTDAPacket.receiveReply();
                processReply(oall);
            }
        }
        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            throw comm.exceptions.getException(6001,
                                               args,
                                               gTTIoer.getSQLState(),
                                               gTTIoer.retCode);
        }
        // The national charset id must be known before the NCHAR transliterator is chosen below.
        // It stays 0 if the query or its parsing fails.
        getOracleNCharSetId(oall);
        try
        {
            UtilTransliterator tr = null;
            // Only ids 2000 and 871 get a transliterator. Any other value fails the assertion and
            // leaves tr null. A UtilException is dropped, so the connection stays open without an
            // NCHAR transliterator.
            if (originalReportedOraNCharset == 2000)
            {
                tr = UtilTransliterator.GetNewTransliterator("UCS2");
            }
            else if (originalReportedOraNCharset == 871)
            {
                tr = UtilTransliterator.GetNewTransliterator("ORA871");
            }
            else
            {
                UtilDebug.assert_("Unexpected value for national character set.", false);
            }

            comm.transliteratorForNationalCharset   = tr;
            comm.getReader().setTransliteratorForNationalCharacterSet (tr);
        }
        catch (UtilException ue1)
        {
        }
    }

    /** 
     * Find out what the national character set is, get a ID (number) for it. 
     * It would be nice if the Oracle server provided this info!!
     */
    private void getOracleNCharSetId (TTIFUN_OALL7 oall)
        throws SQLException
    {
        int offset = 1;
        String myncharsetidquery = "SELECT NLS_CHARSET_ID('NCHAR_CS') FROM DUAL";
        int defcol_length = 0;
        short defcol_dty = 1;
        int defcol_csd = 0;
        int defcol_maxsize = 30;

        short defcol_charsetid = currentOraCharset;

        short defcol_charsetform = 1;

        TTIRXHDataPacket tRXHPkt = new TTIRXHDataPacket();

        // The caller's OALL7 is reused on the auxiliary cursor, with one character define of at
        // most 30 bytes in the current charset.
        oall.reset(getAuxiliaryCursorid());
        oall.SetOptions(32881);

        oall.SetSqlStmt(myncharsetidquery, wireCSmatchesOracleCS);
        oall.SetBindArraySize(0);
        oall.SetDefineArraySize(1);

        oall.defineCol(offset++, defcol_dty, defcol_length, defcol_csd, defcol_maxsize, defcol_charsetid, defcol_charsetform);

        NSPTDAPacket.appendTTISubPacket(oall);
        
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        
        // Reply code 6 must come first, then code 7. Any other code means the result cannot be
        // read, so the id stays unset.
        int r = processReply(oall);
        if (r != 6)
        {
            return;
        }
        
        NSPTDAPacket.getNextNextTTISubpacket(tRXHPkt);        

        r = processReply(oall);
        if (r != 7)
        {
            return;
        }

        try
        {
            // The column arrives as a length byte followed by ASCII digits. Lengths outside 1 to 4
            // are rejected, so the result fits in a short.
            short myncharsetidlength = (short) NSPTDAPacket.reader.readUnsignedInt8();
            if(myncharsetidlength < 1 || myncharsetidlength > 4)
            {
                return;
            }

            // 10 to the power of (length - 1);
            int exp = (int) Math.pow(10, (myncharsetidlength - 1));
            for(int readCount = 0; readCount < myncharsetidlength; readCount++)
            {
                short myncharsetid = (short) (NSPTDAPacket.reader.readUnsignedInt8() - '0');
                originalReportedOraNCharset += myncharsetid * exp;

                exp /=  10;
            }            
        }
        catch(UtilException e)
        {
            // note: Exception does not get reported
        }
 
    } // getOracleNCharSetId

    /**
     * Pads the password to a multiple of 8 bytes, encrypts it with a key mixed from the derived
     * key and the server key, and returns it as uppercase hex digits. One more hex digit holding
     * the pad length is added at the end. For example, a 5-character password gets 3 pad bytes,
     * giving 8 bytes, 16 hex digits plus '3', so 17 bytes in all.
     */
    protected byte[] encryptPassword(String username, String password, byte[] sKey)
    throws SQLException
    {
        PasswordCrypto tmpCrypto;
        byte eKey[];
        byte encryptedPassword[];
        byte rawPassword[];
        boolean cblock_for_pad = false;
        int passwordLength;
        int padLength;
        byte outbuf[];
        int bufInd = 0;

        passwordLength = password.length();
        padLength =
            (passwordLength % 8 > 0) ? 8 - passwordLength % 8 : 0;

        tmpCrypto = new PasswordCrypto();
        eKey =
            tmpCrypto.mixKeys(tmpCrypto.deriveKey(username, password, cblock_for_pad), sKey);

        rawPassword = new byte[passwordLength + padLength];
        try
        {
            // passwordLength counts chars, but bytes are copied. A password whose Cp1252 form is
            // shorter than its char count would make arraycopy throw.
            System.arraycopy(password.getBytes("Cp1252"), 0, rawPassword, 0, passwordLength);
        }
        catch (UnsupportedEncodingException a)
        {
            System.arraycopy(password.getBytes(), 0, rawPassword, 0, passwordLength);
        }

        encryptedPassword = tmpCrypto.encryptBlocks(eKey, rawPassword);

        // convert to hex string, the pad length goes in the last character

        outbuf = new byte[rawPassword.length * 2 + 1];
        // The output holds two hex digits per padded byte plus the pad digit. If encryption
        // returns more bytes than that, the connect fails with 08001.
        if (outbuf.length < encryptedPassword.length * 2)
            throw super.exceptions.getException(7003, "08001");

        for (bufInd = 0; bufInd < encryptedPassword.length; bufInd++)
        {
            // The high nibble is written first. For example, 0xB4 becomes 'B', '4'.
            outbuf[bufInd * 2] =
                nibbleToHex((byte) ((encryptedPassword[bufInd] & 0xF0) >> 4));
            outbuf[bufInd * 2 + 1] =
                nibbleToHex((byte) (encryptedPassword[bufInd] & 0x0F));
        }
        outbuf[outbuf.length - 1] = nibbleToHex((byte) padLength);

        return outbuf;
    }

    // convert a nibble to a hex printable character
    private byte nibbleToHex(byte nibble)
    {
        nibble = (byte) (nibble & 0x0F);
        if (nibble >= 10)
        {
            return (byte) (nibble - 10 + 'A');
        }
        else
        {
            return (byte) (nibble + '0');
        }
    }

    /**
     * Opens the socket and does the connect handshake. It tries serverName:portNumber first, then
     * each pair from alternateServers in turn. It returns on the first accept, and on reply type 3
     * as well. If every server fails, the first failure is thrown and the later ones are chained
     * to it. SID and serviceName are mutually exclusive; when neither is given, the SID defaults
     * to "ORCL".
     */
    protected void makeConnection()
        throws SQLException
    {
        // First read the SID and use it in the CONNECT packet to the listener.
        // If a serviceName was specified instead of a SID, then a non-null 
        // serviceName value will be retrieved in this call and be used.
        
        String SID = super.connectProps.get("SID");
        String serviceName = super.connectProps.get("serviceName");
        boolean useServiceName = false;
      
        // check serviceName and SID, and determine what to use for making the connection to the listener.        
        if(serviceName != null && serviceName.length() > 0)
        {
            useServiceName = true;
        }

        if(SID != null && SID.length() > 0)
        {
            // SID was set, only one should be set
            if(useServiceName)
                throw super.exceptions.getException(7012);
        }
        else
        {
            // if SID was not set, then use default if serviceName was also not set
            if (!useServiceName)
                SID = "ORCL";
        }

        String serverName = super.connectProps.get("serverName");
        String portNumber = super.connectProps.get("portNumber");
        // alternateServers property for RAC support.
        String alternateServers = super.connectProps.get("alternateServers");
        AlternateServersParser asp = null;

        if(alternateServers != null && alternateServers.length() > 0)
        {
            asp = new AlternateServersParser(alternateServers);
        }      
        
        StringBuffer ConnString = new StringBuffer(512);     // Buffer used to hold ConnectString

        boolean retry = true;

        SQLException firstSQLException = null;
        final int MAX_CONNECT_TRIES = 20;

        // Each pass of this loop covers one host and port pair. The pair is updated at the bottom
        // of the loop from the alternate servers list.
        while (retry)  // Make connection and handshake
        {
            SQLException lastSQLException = null;

            Socket socket = null;

            // Create a socket. Create any kind of SQLException from e.
            // Do not propagate the SQLException to outer scope and leave, we might be able to
            // make a connection from the alternate servers list.
            try
            {
                // A socket failure is turned into a SQLException and is not thrown here. That lets
                // the outer loop move on to the next alternate server.
                socket= UtilSocketCreator.getSocket(serverName,
                                                   Integer.parseInt(portNumber), 
                                                   1, 
                                                   MAX_CONNECT_TRIES);
            }
            catch(Exception e)
            {
               String args[] = new String[1];
               args[0] = e.getMessage();
               lastSQLException = super.exceptions.getException(6001, args, "08001");

            }          
           

            // else socket exists, make a connection
            if (socket != null)
            {
                // Repeat until connected or an exception ends the attempts on this server.
                while (lastSQLException == null)
                {
                    // A new Communication is made on every pass. After a redirect it wraps the
                    // socket to the new server. It also replaces the one the redirect case
                    // created.
                    comm =
                        new OracleNet8Communication(socket, super.exceptions, super.warnings);
    
    
                    // Create the tnsPacket txt...
                    ConnString.setLength(0); // reset length
                    ConnString.append("(DESCRIPTION=(CONNECT_DATA=(");
    
                    if(useServiceName) 
                        ConnString.append("SERVICE_NAME=" + serviceName);
                    else
                        ConnString.append("SID=" + SID);
    
                    ConnString.append(")(CID=(PROGRAM=)(HOST=__jdbc__)(USER=oracle)))");
                    ConnString.append("(ADDRESS_LIST=(ADDRESS=(PROTOCOL=tcp)(HOST=");
                    ConnString.append(serverName);
                    ConnString.append(")(PORT=");
                    ConnString.append(portNumber);
                    ConnString.append("))))");
    
                    // Sending the connect string
                    OracleNet8NSPTCNPacket tCNPkt = new OracleNet8NSPTCNPacket(comm, 
                        ConnString.toString());
    
                    tCNPkt.submitRequest();
    
                    // Determine if re-do, receive ACK, or receive REFUSE.
                    switch (tCNPkt.getReplyNSPTPacketType())
                    {
                        case 2: 
                        {
                            // Received an ACCEPT packet, read the AC
                            OracleNet8NSPTACPacket acceptPkt = new OracleNet8NSPTACPacket(comm);
                            acceptPkt.receiveReply();
                            byteOrder = acceptPkt.byteOrder;
                            // The caller relies on byteOrder and the packet size being set before
                            // any data packet is exchanged.
                            comm.maxReceivedPacketSize = 2000;
                            return;  // Connection has been established.
                        }

                        case 3:
                            return;
    
                        case 4:
                        {
                            // Received a REFUSE packet, since the connection refused, throw an exception      
                            OracleNet8NSPTRFPacket refusePkt = new OracleNet8NSPTRFPacket(comm);
                            refusePkt.receiveReply();                  
                            int reasoncode = refusePkt.userReason;
                            // The reason code from the packet is overridden by the number after
                            // "ERR=" when the error string holds one. For example, "(ERR=12505)"
                            // gives 12505. If "ERR=" is missing, indexOf returns -1, errNumStart
                            // becomes 3, and the test on errNumStart keeps the packet's own code.
                            int errNumStart = refusePkt.errorString.indexOf("ERR=") + 4;
                            int errNumEnd = refusePkt.errorString.indexOf(')', errNumStart);
                            if (errNumStart>3 && errNumEnd>errNumStart)
                                reasoncode = Integer.parseInt(refusePkt.errorString.substring(errNumStart, errNumEnd));

                            String args[] = new String[1];
                            if (reasoncode == 12505)
                                args[0] = "ORA-12505 Connection refused, the specified SID ("+SID+") was not recognized by the Oracle server.";
                            else
                                args[0] = "Connection refused, " + refusePkt.errorString;
                            lastSQLException =
                                comm.exceptions.getException(6001,
                                                             args,
                                                             "08001",
                                                             reasoncode);                    
                            comm.close();
                            // This break only leaves the switch. The inner loop then ends because
                            // lastSQLException is now set.
                            break;  // Exit inner loop; connection should no
                                    // longer be attempted to this server.
                        } // End of 'Refuse' case.
    
                        case 5:
                        {
                            // Received a REDIRECT packet.
                            OracleNet8NSPTRDPacket redirectPkt = new OracleNet8NSPTRDPacket(comm);
                            redirectPkt.receiveReply();
                            // The new host and port come from the HOST= and PORT= fields of the
                            // redirect's connect string. The old connection is closed before the
                            // new socket is opened.
                            serverName = parseHostFromString(redirectPkt.conString);
                            portNumber = parsePortFromString(redirectPkt.conString);
                            comm.close();

                            // Create a socket to the server from the redirect;
                            // the loop will repeat the attempt to connect to it.
                            try
                            {
                                socket= UtilSocketCreator.getSocket(serverName,
                                                              Integer.parseInt(portNumber), 
                                                              1, 
                                                              MAX_CONNECT_TRIES);
                                 
                                comm = new OracleNet8Communication(socket, super.exceptions, super.warnings);                                                   
                            }
                            catch(Exception e)
                            {
                                // re-turn this exception to be thrown below.
                                lastSQLException = super.exceptions.getException(7020, "08001");
                            }
                            break;
                        } // End of 'Redirect' case.

                        case 11:
                            // Do nothing; just repeat the loop.
                            break;
    
                        default :
                            lastSQLException =
                                super.exceptions.getException(7002, "08001");
                            comm.close();
                    } // End of switch for replyNSPTpacketType.
                    
                }
            } // End of socket block.
      
            // On the first pass firstSQLException just takes lastSQLException. On later passes
            // lastSQLException is chained to it, so the thrown exception lists the failure for
            // each server tried.
            if (firstSQLException == null)
            {
                // First exception;
                firstSQLException = lastSQLException;
            } 
            else
            {
                // Other exception, chain it.
                firstSQLException.setNextException(lastSQLException);
            }
           
            // Try the next " host, port " pair
            // in the alternateServers list, if it was specified.
            if (asp != null)
            {
               // There's an alternateServers list.
                String[] hostPortRaw = new String[2];
                // The pair replaces serverName and portNumber. Later redirects and the connect
                // string use the new values.
                if(asp.getNextHostPortPair(hostPortRaw))
                {
                    // There is another (host, port) pair, fill in the serverName and portNumber components.
                    serverName = hostPortRaw[0];
                    portNumber = hostPortRaw[1];
                }
                else
                {
                    // End of alternate servers list.
                    retry = false;
                }
            }
            else
            {
                // There was no alternateServers list, done trying.
                retry = false;
            }
        }  // End of outer loop. 
     
        // This line is reached only after every server has failed, because success always leaves
        // the loop through a return.
        throw firstSQLException;  // Others are chained to the first one encountered
    }

    /**
     * Returns the text between "HOST=" and the next ')'. For example, "(HOST=db1)(PORT=1521)"
     * gives "db1". The string must contain "HOST=" followed by a ')'.
     */
    protected String parseHostFromString(String conString)
    {
        int hostIndex = conString.indexOf("HOST=");
        hostIndex = hostIndex + 5;
        return conString.substring(hostIndex, conString.indexOf(')', hostIndex));
    }

    /**
     * Returns the text between "PORT=" and the next ')'. For example, "(PORT=1521)" gives "1521".
     * The caller parses this value with Integer.parseInt.
     */
    protected String parsePortFromString(String conString)
    {
        int portIndex = conString.indexOf("PORT=");
        portIndex = portIndex + 5;
        return conString.substring(portIndex, conString.indexOf(')', portIndex));
    }

    protected BaseImplStatement createImplStatement(int resultSetType,
                                                    int concurType)
    throws SQLException
    {
        return new OracleImplStatement(resultSetType, concurType, comm, this);
    }

    /*
     * Opens the auxiliary cursor on first use; afterwards the same
     * cursor id is reused.
     */
    public short getAuxiliaryCursorid() throws SQLException
    {
        if (auxiliaryCursorid == 0)
        {
            TTIFUN_OOPEN oopen = new TTIFUN_OOPEN();
            NSPTDAPacket.appendTTISubPacket(oopen);
            NSPTDAPacket.sendRequest();
            NSPTDAPacket.receiveReply();
            processReply(oopen);
            auxiliaryCursorid = oopen.cid;
        }
        return auxiliaryCursorid;
    }

    /**
     * Creates a savepoint with the given name in the current transaction.
     *
     * @param savepoint the savepoint name
     *
     * @exception SQLException if a database access error occurs
     */
    protected void setSavepoint(String savepoint) throws java.sql.SQLException
    {
        // SAVEPOINT savepoint
        short cid = getAuxiliaryCursorid();
        TTIFUN_OALL7 oall = new TTIFUN_OALL7(cid);
        oall.SetOptions(32801);
        // The name is concatenated into the SQL as given. It must already be a valid SAVEPOINT
        // identifier.
        oall.SetSqlStmt("SAVEPOINT " + savepoint, wireCSmatchesOracleCS);
        NSPTDAPacket.appendTTISubPacket(oall);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();

        processReply(oall);
        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            throw comm.exceptions.getException(6001,
                                                args,
                                                gTTIoer.getSQLState(),
                                                gTTIoer.retCode);
        }
    }

    /**
     * Releasing a savepoint does nothing for this driver.
     *
     * @param savepoint the savepoint to release
     *
     * @exception SQLException if a database access error occurs
     */
    protected void releaseSavepoint(String savepoint) throws java.sql.SQLException
    {
        //NOP
    }

    /**
     * Undoes all changes made after the given savepoint
     * was set.
     *
     * @param savepoint the savepoint to roll back to
     *
     * @exception SQLException if a database access error occurs
     */
    protected void rollbackTransaction(String savepoint) throws java.sql.SQLException
    {
        // ROLLBACK TO [SAVEPOINT savepoint]
        short cid = getAuxiliaryCursorid();
        TTIFUN_OALL7 oall = new TTIFUN_OALL7(cid);
        oall.SetOptions(32801);
        // The savepoint name is concatenated into the statement as given.
        oall.SetSqlStmt("ROLLBACK TO SAVEPOINT " + savepoint, wireCSmatchesOracleCS);
        NSPTDAPacket.appendTTISubPacket(oall);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        processReply(oall);
        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            throw comm.exceptions.getException(6001,
                                                args,
                                                gTTIoer.getSQLState(),
                                                gTTIoer.retCode);
        }
    }

    protected void commitTransaction() throws SQLException
    {
        TTIFUN_OCOMMIT ocommit = new TTIFUN_OCOMMIT();
        NSPTDAPacket.appendTTISubPacket(ocommit);

        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();

        processReply(ocommit);
        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            myException =
                comm.exceptions.getException(6001, args, gTTIoer.getSQLState(), gTTIoer.retCode);
            throw myException;
        }
    }

    protected void rollbackTransaction() throws SQLException
    {
        TTIFUN_OROLLBACK orollback = new TTIFUN_OROLLBACK();
        NSPTDAPacket.appendTTISubPacket(orollback);

        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();

        processReply(orollback);

        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            myException =
                comm.exceptions.getException(6001, args, gTTIoer.getSQLState(), gTTIoer.retCode);
            throw myException;
        }
    }

    /**
     * Logs off first and closes comm only if the logoff succeeded. On an error, comm is left open.
     */
    public void close() throws SQLException
    {
        TTIFUN_OLOGOFF ologoff = new TTIFUN_OLOGOFF();
        NSPTDAPacket.appendTTISubPacket(ologoff);

        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        processReply(ologoff);

        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            myException =
                comm.exceptions.getException(6001, args, gTTIoer.getSQLState(), gTTIoer.retCode);
            throw myException;
        }

        comm.close();
    }

    protected void stopManualTransactionMode() throws SQLException
    {
        TTIFUN_OCOMON ocomon = new TTIFUN_OCOMON();
        NSPTDAPacket.appendTTISubPacket(ocomon);
        NSPTDAPacket.sendRequest();
        NSPTDAPacket.receiveReply();
        processReply(ocomon);

        if (gTTIoer.retCode != 0)
        {
            String args[] = {gTTIoer.errMsg};
            myException =
                comm.exceptions.getException(6001, args, gTTIoer.getSQLState(), gTTIoer.retCode);
            throw myException;
        }
    }

    /**
     * Reads the reply; error info is stored in gTTIoer.
     *
     * @return the TTC code when describe or row data follows in the buffer,
     * zero when the reply has ended.
     */
    public int processReply(TTIFUNDataPacket tFUNPkt) throws SQLException
    {
        return processReply(tFUNPkt, this.gTTIoer);
    }

    /**
     * Drains one reply from the current data packet. Function-result subpackets are read into
     * tFUNPkt, and the loop goes on until an error packet or the end of the reply. Codes 6, 7 and 14
     * return at once and leave the reader in place, so the caller can read describe or row data
     * that follows. poer.retCode is reset first, so a caller only sees an error from this reply.
     */
    public int processReply(TTIFUNDataPacket tFUNPkt, TTIOERDataPacket poer) throws SQLException
    {
        boolean notFoundThatIsNormal = false;
        poer.retCode = 0; // Reset return code for this processReply call

        while (!notFoundThatIsNormal)
        {
            int code = NSPTDAPacket.getNextTTCCode(); // Returns positive type id, -1 if end of buffer
            switch (code)
            {
                // A subpacket for the function itself. It is parsed into tFUNPkt and the loop reads
                // on, since more subpackets may follow in the same reply.
                case 8:
                    NSPTDAPacket.getNextNextTTISubpacket(tFUNPkt);
                    continue;

                // An error packet ends the reply. Its contents go into poer, and callers check
                // poer.retCode afterwards instead of catching an exception here.
                case 4:
                    // Error packet.
                    NSPTDAPacket.getNextNextTTISubpacket(poer);
                    notFoundThatIsNormal = true;

                    // Disconnect the reader here, this is better than passing it around.
                    if (comm.getRegisteredReader() == NSPTDAPacket.reader)
                        comm.setRegisteredReader(null);
                    continue;

                // The reader is not unregistered on these codes, because the caller goes on
                // reading from the same buffer.
                case 6:
                case 7:
                case 14:
                    return code;            // Return the TTI type and stay in the buffer.

                // The reader is released only if it is still the one registered, so a reader
                // another object registered since is left alone.
                case -1:
                case 9:
                    // End of the reply: disconnect the reader.
                    if (comm.getRegisteredReader() == NSPTDAPacket.reader)
                        comm.setRegisteredReader(null);
                    notFoundThatIsNormal = true;
                    continue;

                // Any code not listed aborts with a protocol error instead of being skipped, since
                // its length on the wire would not be known.
                default:
                    throw super.exceptions.getException(7002, "08001");
            }                                                           // end of switch
        }                                                               // end of while ()
        return 0;
    }                                                                   // end of processReply()

    protected String[] getAggregateFunctions()
    {
        String aggFunctions[] = {"AVG",
                                 "COUNT",
                                 "FIRST",
                                 "LAST",
                                 "MAX",
                                 "MIN",
                                 "SUM"
        };
        return aggFunctions;
    }

    /**
    * Parses the alternateServers connection property, a list of the form
    * (host:port,host:port,...). Successive calls to getNextHostPortPair()
    * return the pairs in order.
    */
    class AlternateServersParser
    {
        ArrayList hostNames = new ArrayList();
        ArrayList portNumbers = new ArrayList();
        
        int currElem = 0;                     // Index of the next pair to return.
        int numHostPortPairs = 0;             // Number of host, port pairs in the list.
        
        /**
        * Constructor - splits the property value into its host, port pairs.
        */
        public AlternateServersParser(String propertyList)
        {
            if(propertyList == null || propertyList.length() <= 0)
                return;
            
            // Remove leading/trailing whitespace
            propertyList = propertyList.trim();
            int listLen = propertyList.length();
            if(propertyList.charAt(0) != '(' || propertyList.charAt(listLen-1) != ')')
                return;
                
            propertyList = propertyList.substring(1, listLen-1);   // Strip parens
            
            String serverName = null;
            String portString = null;
            int currPos = 0;
            int toPos = propertyList.indexOf(':', currPos);
            numHostPortPairs = 0;
            
            // Each ':' starts a pair. The port runs to the next ',' or to the end of the list, so
            // a trailing entry with no ':' is ignored.
            while(toPos != -1)
            {
                serverName = propertyList.substring(currPos, toPos);
                int commaPos = propertyList.indexOf(',', toPos+1);
                if(commaPos == -1 )
                    commaPos = propertyList.length();
                    
                portString = propertyList.substring(toPos+1, commaPos);
                
                hostNames.add(numHostPortPairs, serverName);
                portNumbers.add(numHostPortPairs, portString);
                numHostPortPairs++;
                currPos = commaPos+1;
                toPos = propertyList.indexOf(':', currPos);
            }
            currElem = 0;
            return;
        }
        
        /**
         * Fills hostPortRaw with the next pair and returns true. Returns false once the list is
         * used up, and the list is never restarted.
         */
        boolean getNextHostPortPair(String[] hostPortRaw)
        {
            if(currElem < numHostPortPairs)
            {
                hostPortRaw[0] = (String)hostNames.get(currElem);
                hostPortRaw[1] = (String)portNumbers.get(currElem);
                currElem++;
                return true;
            }
            // If made it here, there were no more host, port pairs.
            return false;
        }
        
    } // End of AlternateServersParser class.        
         
}
