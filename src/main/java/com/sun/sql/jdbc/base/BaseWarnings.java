package com.sun.sql.jdbc.base;

import java.sql.SQLWarning;

/**
 * The chain of warnings of a connection.
 */
public class BaseWarnings
{
    private SQLWarning warnings;

    /**
     * Chains a warning with the message for the id.
     */
    public void add(int id)
    {
        SQLWarning warning = new SQLWarning(BaseExceptions.getMessage(id, null), null, id);
        // setNextWarning appends at the end of the chain, so warnings keep the order they were
        // added in.
        if (warnings == null)
            warnings = warning;
        else
            warnings.setNextWarning(warning);
    }

    public SQLWarning get()
    {
        return warnings;
    }

    public void clear()
    {
        warnings = null;
    }
}
