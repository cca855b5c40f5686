/*
 * Opens a connection through DriverManager from an optional URL, user and password, then turns
 * auto-commit off, sets a named savepoint, rolls back to it, commits, switches to serializable
 * isolation and closes, printing what the connection reports after each call. Every step lets
 * SQLException escape main, so a failure ends the run at that step without reaching close().
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Connects through DriverManager, runs a transaction with a savepoint, sets the isolation level
 * and closes, printing what each step returns.
 *
 * java -cp target/classes examples/TransactionExample.java [URL [USER PASSWORD]]
 */
public class TransactionExample
{
    public static void main(String[] args) throws SQLException
    {
        String url = (args.length > 0) ? args[0] : "jdbc:sun:oracle://localhost:1521;SID=ORCL";
        // User and password come from the arguments only when three or more are given; with one or
        // two arguments both keep their defaults.
        String user = (args.length > 2) ? args[1] : "scott";
        String password = (args.length > 2) ? args[2] : "TIGER";

        Connection connection = DriverManager.getConnection(url, user, password);
        System.out.println("connected, warnings: " + connection.getWarnings());

        connection.setAutoCommit(false);
        System.out.println("auto-commit: " + connection.getAutoCommit());

        Savepoint savepoint = connection.setSavepoint("BEFORE_UPDATE");
        System.out.println("savepoint set: " + savepoint.getSavepointName());

        // Rolling back to the savepoint keeps the transaction open, so the commit below still ends
        // it.
        connection.rollback(savepoint);
        System.out.println("rolled back to: " + savepoint.getSavepointName());

        connection.commit();
        System.out.println("committed");

        connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE);
        // Prints the level as its int constant, 8 for TRANSACTION_SERIALIZABLE.
        System.out.println("isolation level: " + connection.getTransactionIsolation());

        connection.close();
        System.out.println("closed: " + connection.isClosed());
    }
}
