/*
 * Holds what a statement needs to run. The result set type and concurrency go to
 * BaseImplStatement, and the Net8 communication and the implementation connection it works through
 * are both public and set once in the constructor.
 */
package com.sun.sql.jdbc.oracle;

import com.sun.sql.jdbc.base.BaseImplStatement;
import com.sun.sql.jdbc.oracle.net8.OracleNet8Communication;

/**
 * The implementation half of a statement, bound to the connection and its communication.
 */
public class OracleImplStatement extends BaseImplStatement
{
    public OracleNet8Communication comm;
    public OracleImplConnection connection;

    public OracleImplStatement(int resultSetType,
                               int concurType,
                               OracleNet8Communication comm,
                               OracleImplConnection connection)
    {
        super(resultSetType, concurType);
        this.comm = comm;
        this.connection = connection;
    }
}
