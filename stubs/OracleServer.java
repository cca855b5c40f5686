/*
 * Stand-in for an Oracle server (its listener and its database sessions), for running the driver
 * where no Oracle server can be had. It listens on loopback only and speaks the driver's wire
 * layout: TNS packets carrying TTC messages. It does the work the driver asks of it: the
 * listener's accept, refuse and redirect; the two-step logon against the users it is given;
 * auto-commit, commit, rollback and savepoints; the session's ALTER SESSION settings and
 * isolation level; the version banner and the national charset query. It prints a line for each
 * request it serves.
 *
 * java stubs/OracleServer.java [--port N] [--sid SID] [--service NAME] [--user NAME/PASSWORD]...
 *     [--charset ID] [--ncharset ID] [--banner TEXT] [--redirect HOST:PORT]
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OracleServer
{
    /**
     * Only these statement shapes and the national charset query are understood and nothing is
     * executed; any other SQL, which an Oracle database would run, is answered with ORA-00900.
     */
    private static final Pattern ALTER_SESSION =
        Pattern.compile("ALTER SESSION SET (\\w+) = '([^']*)'", Pattern.CASE_INSENSITIVE);
    private static final Pattern ISOLATION = Pattern.compile(
        "SET TRANSACTION ISOLATION LEVEL (SERIALIZABLE|READ COMMITTED)", Pattern.CASE_INSENSITIVE);
    private static final Pattern SAVEPOINT =
        Pattern.compile("SAVEPOINT (\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ROLLBACK_TO =
        Pattern.compile("ROLLBACK TO SAVEPOINT (\\w+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NCHARSET_QUERY = Pattern.compile(
        "SELECT NLS_CHARSET_ID\\('NCHAR_CS'\\) FROM DUAL", Pattern.CASE_INSENSITIVE);

    private int port = 1521;
    private String sid = "ORCL";
    private String service = "ORCL";
    private HashMap<String, String> users = new HashMap<>();
    private int charset = 178;          // WE8MSWIN1252
    private int ncharset = 2000;        // AL16UTF16
    private String banner = "Oracle9i Enterprise Edition Release 9.2.0.1.0 - Production";
    private String redirect;
    private ServerSocket listener;
    private Thread acceptor;

    public volatile int requests;       // requests served, in all sessions

    public OracleServer(String... args)
    {
        for (int i = 0; i < args.length; i += 2)
        {
            String value = args[i + 1];
            switch (args[i])
            {
                case "--port": port = Integer.parseInt(value); break;
                case "--sid": sid = value; break;
                case "--service": service = value; break;
                case "--user":
                    users.put(value.substring(0, value.indexOf('/')).toUpperCase(),
                              value.substring(value.indexOf('/') + 1));
                    break;
                case "--charset": charset = Integer.parseInt(value); break;
                case "--ncharset": ncharset = Integer.parseInt(value); break;
                case "--banner": banner = value; break;
                case "--redirect": redirect = value; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (users.isEmpty())
            users.put("SCOTT", "TIGER");
    }

    public static void main(String[] args) throws Exception
    {
        OracleServer server = new OracleServer(args);
        System.out.println("listening on localhost:" + server.start());
        server.acceptor.join();
    }

    /** Binds the listener on loopback, serves each connection on a thread, returns the port. */
    public int start() throws IOException
    {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(() -> {
            try
            {
                while (true)
                {
                    Socket socket = listener.accept();
                    Thread session = new Thread(() -> serve(socket));
                    session.setDaemon(true);
                    session.start();
                }
            }
            catch (IOException e)
            {
                System.out.println("listener stopped: " + e);
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return listener.getLocalPort();
    }

    private void log(String user, String request)
    {
        requests++;
        System.out.println("[" + listener.getLocalPort() + "] " + user + ": " + request);
    }

    private void serve(Socket socket)
    {
        try (socket)
        {
            new Session(socket).run();
        }
        catch (Exception e)
        {
            System.out.println("session ended: " + e);
        }
    }

    // --- DES, as the driver's logon uses it: CBC mode, zero IV, whole blocks ---

    static byte[] des(int mode, byte[] key, byte[] data) throws Exception
    {
        Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DES"), new IvParameterSpec(new byte[8]));
        return cipher.doFinal(data);
    }

    /** The password hash the logon keys come from. */
    static byte[] passwordHash(String user, String password) throws Exception
    {
        String text = (user + password).toUpperCase();
        byte[] data = new byte[(text.length() * 2 + 7) / 8 * 8];
        for (int i = 0; i < text.length(); i++)
        {
            data[i * 2] = (byte) (text.charAt(i) >> 8);
            data[i * 2 + 1] = (byte) text.charAt(i);
        }
        byte[] key = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        byte[] once = des(Cipher.ENCRYPT_MODE, key, data);
        byte[] twice = des(Cipher.ENCRYPT_MODE, Arrays.copyOfRange(once, once.length - 8, once.length), data);
        return Arrays.copyOfRange(twice, twice.length - 8, twice.length);
    }

    /** One connection: the listener's answer, then the database session. */
    private class Session
    {
        private DataInputStream in;
        private DataOutputStream out;
        private ByteBuffer request;
        private ByteArrayOutputStream reply = new ByteArrayOutputStream();
        private Charset text = StandardCharsets.ISO_8859_1;    // until the client names one

        private String user = "-";
        private byte[] sessionKey;
        private boolean failed;             // the last statement failed
        private boolean autoCommit = false;
        private String isolation = "READ COMMITTED";
        private ArrayList<String> savepoints = new ArrayList<>();
        private HashMap<String, String> settings = new HashMap<>();
        private int lastCursor = 0;

        Session(Socket socket) throws IOException
        {
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        void run() throws Exception
        {
            if (readPacket() != 1)
                return;
            String connect = string();
            log(user, "CONNECT " + connect);
            if (redirect != null)
            {
                int colon = redirect.lastIndexOf(':');
                putString("(ADDRESS=(PROTOCOL=tcp)(HOST=" + redirect.substring(0, colon)
                          + ")(PORT=" + redirect.substring(colon + 1) + "))");
                sendPacket(5);
                return;
            }
            String sidGiven = field(connect, "SID=");
            int error = (sidGiven != null)
                ? (sid.equals(sidGiven) ? 0 : 12505)
                : (service.equalsIgnoreCase(field(connect, "SERVICE_NAME=")) ? 0 : 12514);
            if (error != 0)
            {
                reply.write(1);             // user reason
                reply.write(0);             // system reason
                putString("(DESCRIPTION=(ERR=" + error + "))");
                sendPacket(4);
                return;
            }
            reply.write(0);                 // "value of 1", big-endian
            reply.write(1);
            sendPacket(2);

            while (readPacket() == 6)
            {
                request.getShort();         // data flags
                reply.write(0);
                reply.write(0);
                boolean loggedOff = false;
                while (request.hasRemaining())
                    loggedOff |= message(request.get() & 0xFF);
                sendPacket(6);
                if (loggedOff)
                    return;
            }
        }

        /** Serves one TTC message; returns true on logoff. */
        private boolean message(int code) throws Exception
        {
            switch (code)
            {
                case 1:
                    log(user, "protocol version " + request.get());
                    reply.write(1);
                    putString("x86_64/Linux-9.2.0");
                    putShort(charset);
                    reply.write(0);
                    return false;
                case 2:
                    int cliCharset = request.getShort();
                    request.getShort();
                    request.get();
                    log(user, "data types, charset " + cliCharset);
                    Charset named = javaCharset(cliCharset);
                    if (named == null)
                        error(12705, "ORA-12705: invalid or unknown NLS parameter value specified");
                    else
                    {
                        text = named;
                        reply.write(2);
                    }
                    return false;
                case 3:
                    return function(request.get() & 0xFF);
                default:
                    throw new IOException("unknown TTC code " + code);
            }
        }

        private boolean function(int function) throws Exception
        {
            switch (function)
            {
                case 82:
                    logonFirstStep();
                    break;
                case 81:
                    logonSecondStep();
                    break;
                case 12:
                case 13:
                    autoCommit = (function == 12);
                    log(user, "auto-commit " + (autoCommit ? "on" : "off"));
                    endTransaction();
                    break;
                case 14:
                case 15:
                    log(user, (function == 14) ? "commit" : "rollback");
                    endTransaction();
                    break;
                case 2:
                    log(user, "open cursor " + (++lastCursor));
                    reply.write(8);
                    putShort(lastCursor);
                    break;
                case 59:
                    request.get();          // wire charset flag
                    log(user, "version");
                    reply.write(8);
                    putString(banner);
                    break;
                case 71:
                    execute();
                    break;
                case 9:
                    log(user, "logoff");
                    break;
                default:
                    throw new IOException("unknown function " + function);
            }
            reply.write(9);                 // function complete
            return function == 9;
        }

        private void logonFirstStep() throws Exception
        {
            user = string();
            string();
            request.get();
            log(user, "logon, user name");
            if (!users.containsKey(user))
            {
                error(1017, "ORA-01017: invalid username/password; logon denied");
                return;
            }
            sessionKey = new byte[8];
            new SecureRandom().nextBytes(sessionKey);
            byte[] key = des(Cipher.ENCRYPT_MODE, passwordHash(user, users.get(user)), sessionKey);
            reply.write(8);
            reply.write(key.length);
            reply.write(key);
        }

        private void logonSecondStep() throws Exception
        {
            String name = string();
            String hex = string();
            request.get();
            log(name, "logon, password");
            // Hex digits of the encrypted, zero padded password, then one digit for the pad.
            byte[] encrypted = new byte[hex.length() / 2];
            for (int i = 0; i < encrypted.length; i++)
                encrypted[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
            int pad = Character.digit(hex.charAt(hex.length() - 1), 16);
            byte[] padded = (sessionKey == null || !name.equals(user) || encrypted.length % 8 != 0)
                ? null : des(Cipher.DECRYPT_MODE, sessionKey, encrypted);
            if (padded == null || pad > padded.length
                || !Arrays.equals(passwordHash(user, new String(padded, 0, padded.length - pad,
                                                                Charset.forName("windows-1252"))),
                                  passwordHash(user, users.get(user))))
                error(1017, "ORA-01017: invalid username/password; logon denied");
        }

        private void execute() throws Exception
        {
            int cursor = request.getShort() & 0xFFFF;
            int options = request.getInt();
            request.get();                  // wire charset flag
            String sql = string().trim();
            request.getInt();               // bind array size
            request.getInt();               // define array size
            request.getInt();               // fetch array size
            int defines = request.getShort() & 0xFFFF;
            request.position(request.position() + defines * 7 * 4);   // column defines
            log(user, "cursor " + cursor + ": " + sql);

            failed = false;
            Matcher m;
            // Session parameter names and values are stored without any check, where Oracle
            // rejects an unknown parameter.
            if ((m = ALTER_SESSION.matcher(sql)).matches())
                settings.put(m.group(1).toUpperCase(), m.group(2));
            else if ((m = ISOLATION.matcher(sql)).matches())
                isolation = m.group(1).toUpperCase();
            else if ((m = SAVEPOINT.matcher(sql)).matches())
            {
                savepoints.remove(m.group(1).toUpperCase());
                savepoints.add(m.group(1).toUpperCase());
            }
            else if ((m = ROLLBACK_TO.matcher(sql)).matches())
            {
                int i = savepoints.indexOf(m.group(1).toUpperCase());
                if (i < 0)
                    error(1086, "ORA-01086: savepoint '" + m.group(1) + "' never established");
                else
                    savepoints.subList(i + 1, savepoints.size()).clear();
            }
            else if (NCHARSET_QUERY.matcher(sql).matches())
            {
                if ((options & 0x40) != 0)
                {
                    byte[] digits = String.valueOf(ncharset).getBytes(StandardCharsets.US_ASCII);
                    reply.write(6);         // row header: one column
                    putShort(1);
                    reply.write(7);         // row data: length, then the digits
                    reply.write(digits.length);
                    reply.write(digits);
                }
            }
            else
                error(900, "ORA-00900: invalid SQL statement");
            // A commit here only clears savepoints and resets the isolation level; no statement
            // changes stored data.
            if (autoCommit && !failed)
                endTransaction();
        }

        private void endTransaction()
        {
            savepoints.clear();
            isolation = "READ COMMITTED";
        }

        private void error(int code, String message)
        {
            failed = true;
            System.out.println("    " + message);
            reply.write(4);
            putShort(code >> 16);
            putShort(code);
            putString(message);
        }

        // --- the wire ---

        private int readPacket() throws IOException
        {
            int length = in.readUnsignedShort();
            in.readUnsignedShort();
            int type = in.readUnsignedByte();
            in.readUnsignedByte();
            in.readUnsignedShort();
            byte[] body = new byte[length - 8];
            in.readFully(body);
            request = ByteBuffer.wrap(body);
            return type;
        }

        private void sendPacket(int type) throws IOException
        {
            int length = reply.size() + 8;
            out.writeShort(length);
            out.writeShort(0);
            out.write(type);
            out.write(0);
            out.writeShort(0);
            reply.writeTo(out);
            out.flush();
            reply.reset();
        }

        private String string()
        {
            byte[] bytes = new byte[request.getShort() & 0xFFFF];
            request.get(bytes);
            return new String(bytes, text);
        }

        private void putShort(int value)
        {
            reply.write(value >> 8);
            reply.write(value);
        }

        private void putString(String value)
        {
            byte[] bytes = value.getBytes(text);
            putShort(bytes.length);
            reply.write(bytes, 0, bytes.length);
        }
    }

    /** The value after name in a connect string, up to the next ')'; null when it has none. */
    static String field(String connect, String name)
    {
        int i = connect.indexOf(name);
        return (i < 0) ? null : connect.substring(i + name.length(), connect.indexOf(')', i));
    }

    /** The Java charset of the charset ids this stand-in can decode; null for the others. */
    static Charset javaCharset(int id)
    {
        // Only three charset ids are accepted, where an Oracle server supports many; any other id
        // in the data types message gets ORA-12705.
        switch (id)
        {
            case 31: return StandardCharsets.ISO_8859_1;
            case 178: return Charset.forName("windows-1252");
            case 871: return StandardCharsets.UTF_8;
            default: return null;
        }
    }
}
