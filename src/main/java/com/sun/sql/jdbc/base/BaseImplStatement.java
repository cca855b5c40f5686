package com.sun.sql.jdbc.base;

/**
 * The implementation half of a JDBC statement, common to the drivers.
 */
public abstract class BaseImplStatement
{
    protected int resultSetType;
    protected int concurType;

    /**
     * Stored as passed, with no check against the JDBC constants.
     */
    protected BaseImplStatement(int resultSetType, int concurType)
    {
        this.resultSetType = resultSetType;
        this.concurType = concurType;
    }
}
