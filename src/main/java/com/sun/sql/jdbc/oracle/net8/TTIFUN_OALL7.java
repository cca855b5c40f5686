package com.sun.sql.jdbc.oracle.net8;

import java.util.ArrayList;

/**
 * Parses, executes and fetches a SQL statement on a cursor, as its options ask (0x40 asks for a
 * fetch). It sends the cursor id, the options, the wire charset flag, the SQL text, the bind,
 * define and fetch array sizes, then the column defines.
 */
public class TTIFUN_OALL7 extends TTIFUNDataPacket
{
    private short cid;
    private int options;
    /**
     * Starts empty, so marshalArguments has a string to write even before SetSqlStmt is called.
     */
    private String sql = "";
    private boolean wireCSmatchesOracleCS;
    private int bindArraySize;
    private int defineArraySize;
    private int fetchArraySize;
    private ArrayList<int[]> defines = new ArrayList<int[]>();

    /**
     * Options stay 0 here, so no fetch is asked for until SetOptions.
     */
    public TTIFUN_OALL7(short cid)
    {
        super(71);
        this.cid = cid;
    }

    public TTIFUN_OALL7(short cid, int options)
    {
        this(cid);
        this.options = options;
    }

    public void SetOptions(int options)
    {
        this.options = options;
    }

    public void SetSqlStmt(String sql, boolean wireCSmatchesOracleCS)
    {
        this.sql = sql;
        this.wireCSmatchesOracleCS = wireCSmatchesOracleCS;
    }

    public void SetBindArraySize(int size)
    {
        bindArraySize = size;
    }

    public void SetDefineArraySize(int size)
    {
        defineArraySize = size;
    }

    public void SetFetchArraySize(int size)
    {
        fetchArraySize = size;
    }

    /**
     * Moves the call to the cursor and drops its column defines.
     */
    public void reset(short cid)
    {
        // Options, SQL text and array sizes are kept for the next call.
        this.cid = cid;
        defines.clear();
    }

    public void defineCol(int position, short dty, int length, int csd, int maxsize,
                          short charsetid, short charsetform)
    {
        defines.add(new int[] {position, dty, length, csd, maxsize, charsetid, charsetform});
    }

    protected void marshalArguments(OracleNet8Writer writer)
    {
        writer.writeUnsignedInt16(cid);
        writer.writeInt32(options);
        writer.writeUnsignedInt8(wireCSmatchesOracleCS ? 1 : 0);
        writer.writeString(sql);
        writer.writeInt32(bindArraySize);
        writer.writeInt32(defineArraySize);
        writer.writeInt32(fetchArraySize);
        // The count goes in two bytes. Each define then follows as seven 4-byte fields, 28 bytes,
        // in defineCol's argument order.
        writer.writeUnsignedInt16(defines.size());
        for (int define[] : defines)
            for (int field : define)
                writer.writeInt32(field);
    }
}
