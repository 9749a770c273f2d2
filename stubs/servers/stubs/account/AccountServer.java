package stubs.account;

import cn.pridalor.app.smartdevice.anr.core.base.algo.AlgoRC4;
import cn.pridalor.app.smartdevice.anr.logic.driver.network.ANMsg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the account server accounts.example (TCP 8301) that logic/driver/network/AccSvr
 * talks to; the real one cannot be had. It keeps accounts by the MD5s it receives (it never sees a
 * plain user name or password), each with its password MD5 and its bound phone number and e-mail
 * address, and it stands in for the SMS and e-mail gateway: every verify code it issues is printed
 * on System.out as one line naming the phone number or address and the code.
 * <p>
 * Framing (AccSvr.sendMessage): one request per connection,
 * {@code "POST / HTTP/1.0\r\nContent-Length:<n>\r\n\r\n"} and n body bytes; the reply is written in
 * one piece, {@code "HTTP/1.0 200 OK\r\nContent-Length: <n>\r\n\r\n"} and n body bytes, then the
 * connection is closed. Both bodies are RC4 with the key {@code "RC4_KEY_PLACEHOLDER"}, the
 * keystream starting afresh for each body (decisions.md). Body (ANMsg): request id byte and fields;
 * U = 0x10 + MD5(user name), P = 0x10 + MD5(password), A = length byte + ASCII. Reply body:
 * [reply id][0x00 = empty glsId][result, short big-endian][for 0x2C/0xC2/0x26/0xBC with 2: A].
 * <ul>
 * <li>0x01 sign up U,P → 0x02: 2 ok, 21 account exists</li>
 * <li>0x11 sign in U,P → 0x12: 1 ok, 25 no such account, 0 wrong password</li>
 * <li>0xD2 change password U,P(old),P(new),0x02 → 0x10: 2, 25, 26 wrong password</li>
 * <li>0x2B blurred phone U → 0x2C: 2 + A(blurred number), 25, 28 none bound</li>
 * <li>0xC1 blurred e-mail U → 0xC2: 2 + A(blurred address), 25, 28 none bound</li>
 * <li>0x25 phone U,P → 0x26 and 0xBB e-mail U,P → 0xBC: 2 + A(value), 25, 26, 28</li>
 * <li>0xD0 bind phone U,P,A(number),0x02 → 0x04 and 0xD3 bind e-mail U,P,A(address),0x02 → 0x08:
 *     sends a code to the given value, or to the one bound now when "" (the first step of a
 *     change); 2, 22/23 held by another account, 24 wrong password, 25, 28 "" with none bound</li>
 * <li>0x05 verify phone U,P,A(code) → 0x06 and 0x09 verify e-mail → 0x0A: 2 (the value is bound,
 *     or for "" nothing changes), 4 code expired, 24 wrong code or password or no code sent,
 *     25, 22/23 when another account took the value meanwhile</li>
 * <li>0xD1 reset by phone U,P(new),0x02 → 0x28 and 0xD4 reset by e-mail → 0xBE: sends a code to
 *     the bound value and keeps the new password; 2, 25, 29/30 none bound</li>
 * <li>0x29 reset by phone code U,A(code) → 0x2A and 0xBF reset by e-mail code → 0xC0: 2 (the new
 *     password is set), 4, 24, 25</li>
 * </ul>
 * Other request ids get their id + 1 with 8 (command invalid). A body too short for its fields is
 * answered with nothing (the connection is closed).
 * <p>
 * Codes are 6 random digits, valid for a lifetime (default 5 minutes), one pending code per account
 * and channel (bind phone, bind e-mail, reset by phone, reset by e-mail); a new trigger replaces it.
 * Accounts are kept in memory and, when a data file is given, in that file (a properties file;
 * a folder given gets accounts.properties in it), loaded at start and written after each change.
 * <p>
 * Run: {@code java stubs.account.AccountServer [port=8301] [data file or folder]}; it listens on
 * 127.0.0.1. In-process: {@code new AccountServer(8301).start()} ... {@code stop()}.
 */
public class AccountServer {

    public static final int PORT = 8301;
    public static final long CODE_LIFETIME = 5 * 60 * 1000;
    public static final String RC4_KEY = "RC4_KEY_PLACEHOLDER";
    public static final String DATA_FILE_NAME = "accounts.properties";

    // result codes (ErrorCode)
    private static final short SIGNIN_FALSE = 0;
    private static final short SIGNIN_TRUE = 1;
    private static final short OK = 2;
    private static final short OVERTIME = 4;
    private static final short COMMAND_INVALID = 8;
    private static final short REPEAT_ACCOUNT = 21;
    private static final short REPEAT_PHONENUMBER = 22;
    private static final short REPEAT_MAILADDRESS = 23;
    private static final short INVALID_PARAM = 24;
    private static final short INVALID_ACCOUNT = 25;
    private static final short PASSWORD_ERROR = 26;
    private static final short NOT_EXIST = 28;
    private static final short NOBINDED_PHONENUMBER = 29;
    private static final short NOBINDED_MAILADDRESS = 30;

    // pending code channels
    private static final int CH_BIND_PHONE = 0;
    private static final int CH_BIND_EMAIL = 1;
    private static final int CH_RESET_PHONE = 2;
    private static final int CH_RESET_EMAIL = 3;

    /** A verify code sent and not yet used. */
    private static class Pending {
        String m_strCode;
        long m_lExpiry;
        /** bind: the value to bind, "" to confirm the bound one; reset: unused */
        String m_strValue;
        /** reset: MD5 of the new password */
        byte[] m_passNew;
    }

    /** One account, keyed by the hex of its user name MD5. */
    private static class Account {
        byte[] m_pass;
        String m_strPhone;
        String m_strEmail;
        Pending[] m_pendings = new Pending[4];
    }

    /** A request body shorter than its fields. */
    private static class ShortBodyException extends Exception {
        ShortBodyException(Throwable cause) {
            super(cause);
        }
    }

    private final int m_nPort;
    private final File m_fileData;
    private long m_lCodeLifetime = CODE_LIFETIME;
    private long m_lBodyPause = -1;
    private boolean m_bBody = true;
    private final SecureRandom m_random = new SecureRandom();
    private final Map<String, Account> m_mapAccounts = new HashMap<String, Account>();
    private final Map<String, String> m_mapPhoneOwners = new HashMap<String, String>();
    private final Map<String, String> m_mapEmailOwners = new HashMap<String, String>();
    private final Map<String, String> m_mapLastCodes = new HashMap<String, String>();
    private ServerSocket m_serverSocket = null;
    private Thread m_thd = null;

    /**
     * @param nPort TCP port on 127.0.0.1 (0 picks a free one); accounts only in memory
     */
    public AccountServer(int nPort) {
        this(nPort, null);
    }

    /**
     * @param nPort    TCP port on 127.0.0.1 (0 picks a free one)
     * @param fileData properties file the accounts are kept in, or a folder to keep
     *                 accounts.properties in; null keeps them in memory only
     */
    public AccountServer(int nPort, File fileData) {
        m_nPort = nPort;
        if (fileData != null && fileData.isDirectory()) {
            fileData = new File(fileData, DATA_FILE_NAME);
        }
        m_fileData = fileData;
    }

    /** Milliseconds an issued code stays valid (for codes issued after the call). */
    public synchronized void setCodeLifetime(long lMillis) {
        m_lCodeLifetime = lMillis;
    }

    /**
     * How later replies are written: in one piece (lPauseMillis &lt; 0), or the header first and
     * the body lPauseMillis later, as a slow network gives them, or no body at all when bBody is
     * false (the connection breaks off after the header).
     */
    public synchronized void setReplyPieces(long lPauseMillis, boolean bBody) {
        m_lBodyPause = lPauseMillis;
        m_bBody = bBody;
    }

    /**
     * The code last sent to a phone number or e-mail address (what the gateway delivered there),
     * or null; for tests that run the server in-process instead of reading its console.
     */
    public synchronized String getLastCode(String strReceiver) {
        return m_mapLastCodes.get(receiverKey(strReceiver));
    }

    public synchronized void start() throws IOException {
        load();
        m_serverSocket = new ServerSocket();
        m_serverSocket.setReuseAddress(true);
        m_serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_nPort));
        final ServerSocket serverSocket = m_serverSocket;
        m_thd = new Thread("AccountServer:" + serverSocket.getLocalPort()) {
            public void run() {
                serve(serverSocket);
            }
        };
        m_thd.setDaemon(true);
        m_thd.start();
    }

    public void stop() {
        Thread thd;
        synchronized (this) {
            if (m_serverSocket != null) {
                try {
                    m_serverSocket.close();
                } catch (IOException e) {
                }
                m_serverSocket = null;
            }
            thd = m_thd;
            m_thd = null;
        }
        if (thd != null) {
            try {
                thd.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The bound port (useful when 0 was given). */
    public synchronized int getPort() {
        return m_serverSocket.getLocalPort();
    }

    private void serve(ServerSocket serverSocket) {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                continue; // closed by stop(), or a failed accept
            }
            Thread thd = new Thread("AccountServer-conn") {
                public void run() {
                    handle(socket);
                }
            };
            thd.setDaemon(true);
            thd.start();
        }
    }

    private void handle(Socket socket) {
        try {
            socket.setSoTimeout(5000);
            InputStream is = socket.getInputStream();
            byte[] body = readRequest(is);
            if (body == null) {
                return;
            }
            AlgoRC4 rc4 = new AlgoRC4();
            rc4.setKey(RC4_KEY.getBytes(StandardCharsets.US_ASCII));
            rc4.setData(body);
            body = rc4.getResult();

            byte[] reply = process(body);
            if (reply == null) {
                return;
            }
            rc4.setData(reply);
            reply = rc4.getResult();

            byte[] header = ("HTTP/1.0 200 OK\r\nContent-Length: " + reply.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] content = new byte[header.length + reply.length];
            System.arraycopy(header, 0, content, 0, header.length);
            System.arraycopy(reply, 0, content, header.length, reply.length);
            long lPause;
            boolean bBody;
            synchronized (this) {
                lPause = m_lBodyPause;
                bBody = m_bBody;
            }
            // one write, or the header first and the body after a pause (setReplyPieces)
            OutputStream os = socket.getOutputStream();
            os.write(content, 0, lPause < 0 ? content.length : header.length);
            os.flush();
            if (lPause >= 0 && bBody) {
                Thread.sleep(lPause);
                os.write(reply);
                os.flush();
            }
        } catch (IOException | InterruptedException e) {
            log("connection error: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    /** Reads the header up to the blank line and then exactly Content-Length body bytes. */
    private byte[] readRequest(InputStream is) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int nMatch = 0;
        while (nMatch < 4) {
            int b = is.read();
            if (b < 0 || header.size() > 4096) {
                return null;
            }
            header.write(b);
            nMatch = (b == "\r\n\r\n".charAt(nMatch)) ? nMatch + 1 : ((b == '\r') ? 1 : 0);
        }
        int nLength = -1;
        for (String strLine : header.toString("US-ASCII").split("\r\n")) {
            int nColon = strLine.indexOf(':');
            if (nColon > 0 && strLine.substring(0, nColon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    nLength = Integer.parseInt(strLine.substring(nColon + 1).trim());
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        if (nLength < 0 || nLength > 4096) {
            log("request without a usable Content-Length");
            return null;
        }
        byte[] body = new byte[nLength];
        int nRead = 0;
        while (nRead < nLength) {
            int n = is.read(body, nRead, nLength - nRead);
            if (n < 0) {
                return null;
            }
            nRead += n;
        }
        return body;
    }

    /** Plain request body in, plain reply body out (null: no reply). */
    private byte[] process(byte[] body) {
        ANMsg msg = new ANMsg();
        msg.push(body, 0, body.length);
        msg.seek(0);
        byte nId = 0;
        try {
            nId = pop(msg, 0);
            ANMsg reply;
            synchronized (this) {
                reply = dispatch(nId, msg);
            }
            reply.seek(0);
            return reply.popBytes(reply.size());
        } catch (ShortBodyException e) {
            log(String.format("request 0x%02X: body too short, no reply", nId & 0xFF));
            return null;
        }
    }

    private ANMsg dispatch(byte nId, ANMsg msg) throws ShortBodyException {
        switch (nId) {
            case 0x01:
                return signUp(msg);
            case 0x11:
                return signIn(msg);
            case (byte) 0xD2:
                return changePassword(msg);
            case 0x2B:
                return requestBlur(msg, (byte) 0x2C, false);
            case (byte) 0xC1:
                return requestBlur(msg, (byte) 0xC2, true);
            case 0x25:
                return requestValue(msg, (byte) 0x26, false);
            case (byte) 0xBB:
                return requestValue(msg, (byte) 0xBC, true);
            case (byte) 0xD0:
                return bind(msg, (byte) 0x04, false);
            case (byte) 0xD3:
                return bind(msg, (byte) 0x08, true);
            case 0x05:
                return bindVerify(msg, (byte) 0x06, false);
            case 0x09:
                return bindVerify(msg, (byte) 0x0A, true);
            case (byte) 0xD1:
                return resetPassword(msg, (byte) 0x28, false);
            case (byte) 0xD4:
                return resetPassword(msg, (byte) 0xBE, true);
            case 0x29:
                return resetPasswordVerify(msg, (byte) 0x2A, false);
            case (byte) 0xBF:
                return resetPasswordVerify(msg, (byte) 0xC0, true);
            default:
                log(String.format("request 0x%02X: unknown id", nId & 0xFF));
                return reply((byte) (nId + 1), COMMAND_INVALID, null);
        }
    }

    // ---- requests -------------------------------------------------------------------------

    private ANMsg signUp(ANMsg msg) throws ShortBodyException {
        String strUser = hex(pop(msg));
        byte[] pass = pop(msg);
        short nRet;
        if (m_mapAccounts.containsKey(strUser)) {
            nRet = REPEAT_ACCOUNT;
        } else {
            Account acc = new Account();
            acc.m_pass = pass;
            m_mapAccounts.put(strUser, acc);
            save();
            nRet = OK;
        }
        log(strUser, "sign up", nRet);
        return reply((byte) 0x02, nRet, null);
    }

    private ANMsg signIn(ANMsg msg) throws ShortBodyException {
        String strUser = hex(pop(msg));
        byte[] pass = pop(msg);
        Account acc = m_mapAccounts.get(strUser);
        short nRet;
        if (acc == null) {
            nRet = INVALID_ACCOUNT;
        } else {
            nRet = same(acc.m_pass, pass) ? SIGNIN_TRUE : SIGNIN_FALSE;
        }
        log(strUser, "sign in", nRet);
        return reply((byte) 0x12, nRet, null);
    }

    private ANMsg changePassword(ANMsg msg) throws ShortBodyException {
        String strUser = hex(pop(msg));
        byte[] passOld = pop(msg);
        byte[] passNew = pop(msg);
        pop(msg, 0); // the trailing 0x02
        Account acc = m_mapAccounts.get(strUser);
        short nRet;
        if (acc == null) {
            nRet = INVALID_ACCOUNT;
        } else if (!same(acc.m_pass, passOld)) {
            nRet = PASSWORD_ERROR;
        } else {
            acc.m_pass = passNew;
            save();
            nRet = OK;
        }
        log(strUser, "change password", nRet);
        return reply((byte) 0x10, nRet, null);
    }

    private ANMsg requestBlur(ANMsg msg, byte nReplyId, boolean bEmail) throws ShortBodyException {
        String strUser = hex(pop(msg));
        Account acc = m_mapAccounts.get(strUser);
        short nRet;
        String strBlur = null;
        if (acc == null) {
            nRet = INVALID_ACCOUNT;
        } else {
            String strValue = bEmail ? acc.m_strEmail : acc.m_strPhone;
            if (strValue == null) {
                nRet = NOT_EXIST;
            } else {
                nRet = OK;
                strBlur = bEmail ? blurEmailAddress(strValue) : blurPhoneNumber(strValue);
            }
        }
        log(strUser, bEmail ? "blurred e-mail" : "blurred phone", nRet);
        return reply(nReplyId, nRet, strBlur);
    }

    private ANMsg requestValue(ANMsg msg, byte nReplyId, boolean bEmail) throws ShortBodyException {
        String strUser = hex(pop(msg));
        byte[] pass = pop(msg);
        Account acc = m_mapAccounts.get(strUser);
        short nRet;
        String strValue = null;
        if (acc == null) {
            nRet = INVALID_ACCOUNT;
        } else if (!same(acc.m_pass, pass)) {
            nRet = PASSWORD_ERROR;
        } else {
            strValue = bEmail ? acc.m_strEmail : acc.m_strPhone;
            nRet = (strValue == null) ? NOT_EXIST : OK;
        }
        log(strUser, bEmail ? "e-mail" : "phone", nRet);
        return reply(nReplyId, nRet, strValue);
    }

    private ANMsg bind(ANMsg msg, byte nReplyId, boolean bEmail) throws ShortBodyException {
        String strUser = hex(pop(msg));
        byte[] pass = pop(msg);
        String strValue = new String(pop(msg), StandardCharsets.US_ASCII);
        pop(msg, 0); // the trailing 0x02
        Account acc = m_mapAccounts.get(strUser);
        short nRet;
        if (acc == null) {
            nRet = INVALID_ACCOUNT;
        } else if (!same(acc.m_pass, pass)) {
            nRet = INVALID_PARAM;
        } else {
            String strBound = bEmail ? acc.m_strEmail : acc.m_strPhone;
            String strOwner = owners(bEmail).get(valueKey(strValue, bEmail));
            if (strValue.isEmpty() && strBound == null) {
                nRet = NOT_EXIST;
            } else if (!strValue.isEmpty() && strOwner != null && !strOwner.equals(strUser)) {
                nRet = bEmail ? REPEAT_MAILADDRESS : REPEAT_PHONENUMBER;
            } else {
                // "" confirms the bound value (first step of a change); otherwise the new one
                Pending pending = issue(strValue.isEmpty() ? strBound : strValue, bEmail,
                        strValue.isEmpty() ? "change " + (bEmail ? "e-mail" : "phone") + ", current"
                                : "bind " + (bEmail ? "e-mail" : "phone"));
                pending.m_strValue = strValue;
                acc.m_pendings[bEmail ? CH_BIND_EMAIL : CH_BIND_PHONE] = pending;
                nRet = OK;
            }
        }
        log(strUser, bEmail ? "bind e-mail" : "bind phone", nRet);
        return reply(nReplyId, nRet, null);
    }

    private ANMsg bindVerify(ANMsg msg, byte nReplyId, boolean bEmail) throws ShortBodyException {
        String strUser = hex(pop(msg));
        byte[] pass = pop(msg);
        String strCode = new String(pop(msg), StandardCharsets.US_ASCII);
        Account acc = m_mapAccounts.get(strUser);
        int nChannel = bEmail ? CH_BIND_EMAIL : CH_BIND_PHONE;
        short nRet;
        if (acc == null) {
            nRet = INVALID_ACCOUNT;
        } else if (!same(acc.m_pass, pass)) {
            nRet = INVALID_PARAM;
        } else {
            nRet = check(acc, nChannel, strCode);
            if (nRet == OK) {
                String strValue = acc.m_pendings[nChannel].m_strValue;
                if (!strValue.isEmpty()) {
                    Map<String, String> mapOwners = owners(bEmail);
                    String strOwner = mapOwners.get(valueKey(strValue, bEmail));
                    if (strOwner != null && !strOwner.equals(strUser)) {
                        nRet = bEmail ? REPEAT_MAILADDRESS : REPEAT_PHONENUMBER;
                    } else {
                        String strOld = bEmail ? acc.m_strEmail : acc.m_strPhone;
                        if (strOld != null) {
                            mapOwners.remove(valueKey(strOld, bEmail));
                        }
                        mapOwners.put(valueKey(strValue, bEmail), strUser);
                        if (bEmail) {
                            acc.m_strEmail = strValue;
                        } else {
                            acc.m_strPhone = strValue;
                        }
                        save();
                    }
                }
                acc.m_pendings[nChannel] = null;
            }
        }
        log(strUser, bEmail ? "verify e-mail" : "verify phone", nRet);
        return reply(nReplyId, nRet, null);
    }

    private ANMsg resetPassword(ANMsg msg, byte nReplyId, boolean bEmail) throws ShortBodyException {
        String strUser = hex(pop(msg));
        byte[] passNew = pop(msg);
        pop(msg, 0); // the trailing 0x02
        Account acc = m_mapAccounts.get(strUser);
        short nRet;
        if (acc == null) {
            nRet = INVALID_ACCOUNT;
        } else {
            String strBound = bEmail ? acc.m_strEmail : acc.m_strPhone;
            if (strBound == null) {
                nRet = bEmail ? NOBINDED_MAILADDRESS : NOBINDED_PHONENUMBER;
            } else {
                Pending pending = issue(strBound, bEmail, "reset password");
                pending.m_passNew = passNew;
                acc.m_pendings[bEmail ? CH_RESET_EMAIL : CH_RESET_PHONE] = pending;
                nRet = OK;
            }
        }
        log(strUser, bEmail ? "reset password by e-mail" : "reset password by phone", nRet);
        return reply(nReplyId, nRet, null);
    }

    private ANMsg resetPasswordVerify(ANMsg msg, byte nReplyId, boolean bEmail) throws ShortBodyException {
        String strUser = hex(pop(msg));
        String strCode = new String(pop(msg), StandardCharsets.US_ASCII);
        Account acc = m_mapAccounts.get(strUser);
        int nChannel = bEmail ? CH_RESET_EMAIL : CH_RESET_PHONE;
        short nRet;
        if (acc == null) {
            nRet = INVALID_ACCOUNT;
        } else {
            nRet = check(acc, nChannel, strCode);
            if (nRet == OK) {
                acc.m_pass = acc.m_pendings[nChannel].m_passNew;
                acc.m_pendings[nChannel] = null;
                save();
            }
        }
        log(strUser, bEmail ? "reset password by e-mail, code" : "reset password by phone, code", nRet);
        return reply(nReplyId, nRet, null);
    }

    // ---- codes ----------------------------------------------------------------------------

    /** Makes a code, "sends" it to the receiver (the console line) and returns it as pending. */
    private Pending issue(String strReceiver, boolean bEmail, String strPurpose) {
        Pending pending = new Pending();
        pending.m_strCode = String.format("%06d", m_random.nextInt(1000000));
        pending.m_lExpiry = System.currentTimeMillis() + m_lCodeLifetime;
        m_mapLastCodes.put(receiverKey(strReceiver), pending.m_strCode);
        System.out.println("AccountServer: " + (bEmail ? "e-mail to " : "SMS to ") + strReceiver
                + ": verify code " + pending.m_strCode + " (" + strPurpose + ", valid "
                + ((m_lCodeLifetime >= 1000) ? (m_lCodeLifetime / 1000) + " s)" : m_lCodeLifetime + " ms)"));
        System.out.flush();
        return pending;
    }

    /** OK when the pending code of the channel matches and is still valid. */
    private short check(Account acc, int nChannel, String strCode) {
        Pending pending = acc.m_pendings[nChannel];
        if (pending == null) {
            return INVALID_PARAM;
        }
        if (System.currentTimeMillis() > pending.m_lExpiry) {
            acc.m_pendings[nChannel] = null;
            return OVERTIME;
        }
        return pending.m_strCode.equals(strCode) ? OK : INVALID_PARAM;
    }

    // ---- blurring (as the app blurs what it binds, core/utils/Utils) ---------------------------

    private static String blurPhoneNumber(String strPhoneNumber) {
        if (strPhoneNumber.length() < 4) {
            return "****";
        }
        StringBuilder sb = new StringBuilder(strPhoneNumber);
        sb.replace(strPhoneNumber.length() / 2 - 2, strPhoneNumber.length() / 2 + 2, "****");
        return sb.toString();
    }

    private static String blurEmailAddress(String strEmailAddress) {
        StringBuilder sb = new StringBuilder(strEmailAddress);
        int nIndex = sb.indexOf("@");
        if (nIndex > 0) {
            int nClipStart = (nIndex <= 1) ? 1 : 2;
            int nClipEnd = (nIndex <= 2) ? 0 : ((nIndex <= 3) ? 1 : 2);
            sb.replace(nClipStart, nIndex - nClipEnd, "****");
        }
        return sb.toString();
    }

    // ---- message helpers ------------------------------------------------------------------

    /** A length-prefixed field (popBytes8). */
    private static byte[] pop(ANMsg msg) throws ShortBodyException {
        try {
            return msg.popBytes8();
        } catch (Exception e) {
            throw new ShortBodyException(e);
        }
    }

    /** One byte. */
    private static byte pop(ANMsg msg, int nUnused) throws ShortBodyException {
        try {
            return msg.popByte();
        } catch (Exception e) {
            throw new ShortBodyException(e);
        }
    }

    /** [reply id][empty glsId][result short, big-endian][A(strExtra) if given and result is OK]. */
    private static ANMsg reply(byte nReplyId, short nRet, String strExtra) {
        ANMsg msg = new ANMsg();
        msg.reserve(64);
        msg.push(nReplyId);
        msg.push8(new byte[0], 0, 0);
        msg.push((byte) (nRet >> 8));
        msg.push((byte) nRet);
        if (strExtra != null && nRet == OK) {
            msg.push8_ascii(strExtra);
        }
        return msg;
    }

    private static boolean same(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    private Map<String, String> owners(boolean bEmail) {
        return bEmail ? m_mapEmailOwners : m_mapPhoneOwners;
    }

    private static String valueKey(String strValue, boolean bEmail) {
        return bEmail ? strValue.toLowerCase(Locale.ROOT) : strValue;
    }

    private static String receiverKey(String strReceiver) {
        return strReceiver.toLowerCase(Locale.ROOT);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] unhex(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static void log(String strUser, String strWhat, short nRet) {
        log(strUser.substring(0, Math.min(8, strUser.length())) + "... " + strWhat + " -> " + nRet);
    }

    private static void log(String strLine) {
        System.out.println("AccountServer: " + strLine);
    }

    // ---- data file ------------------------------------------------------------------------

    /** Reads the data file, if any: <user md5>.password, .phone, .email. */
    private void load() throws IOException {
        m_mapAccounts.clear();
        m_mapPhoneOwners.clear();
        m_mapEmailOwners.clear();
        if (m_fileData == null || !m_fileData.isFile()) {
            return;
        }
        Properties props = new Properties();
        InputStream is = new FileInputStream(m_fileData);
        try {
            props.load(is);
        } finally {
            is.close();
        }
        for (String strKey : props.stringPropertyNames()) {
            if (!strKey.endsWith(".password")) {
                continue;
            }
            String strUser = strKey.substring(0, strKey.length() - ".password".length());
            Account acc = new Account();
            acc.m_pass = unhex(props.getProperty(strKey));
            acc.m_strPhone = props.getProperty(strUser + ".phone");
            acc.m_strEmail = props.getProperty(strUser + ".email");
            m_mapAccounts.put(strUser, acc);
            if (acc.m_strPhone != null) {
                m_mapPhoneOwners.put(valueKey(acc.m_strPhone, false), strUser);
            }
            if (acc.m_strEmail != null) {
                m_mapEmailOwners.put(valueKey(acc.m_strEmail, true), strUser);
            }
        }
        log("loaded " + m_mapAccounts.size() + " account(s) from " + m_fileData);
    }

    /** Writes every account to the data file, if one was given (through a temporary file). */
    private void save() {
        if (m_fileData == null) {
            return;
        }
        Properties props = new Properties();
        for (Map.Entry<String, Account> entry : m_mapAccounts.entrySet()) {
            Account acc = entry.getValue();
            props.setProperty(entry.getKey() + ".password", hex(acc.m_pass));
            if (acc.m_strPhone != null) {
                props.setProperty(entry.getKey() + ".phone", acc.m_strPhone);
            }
            if (acc.m_strEmail != null) {
                props.setProperty(entry.getKey() + ".email", acc.m_strEmail);
            }
        }
        File fileTmp = new File(m_fileData.getPath() + ".tmp");
        try {
            File dir = m_fileData.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            OutputStream os = new FileOutputStream(fileTmp);
            try {
                props.store(os, "account server stand-in: accounts by user name MD5");
            } finally {
                os.close();
            }
            if (!fileTmp.renameTo(m_fileData)) {
                m_fileData.delete();
                fileTmp.renameTo(m_fileData);
            }
        } catch (IOException e) {
            log("cannot write " + m_fileData + ": " + e);
        }
    }

    public static void main(String[] args) throws Exception {
        int nPort = (args.length > 0) ? Integer.parseInt(args[0]) : PORT;
        File fileData = (args.length > 1) ? new File(args[1]) : null;
        final AccountServer server = new AccountServer(nPort, fileData);
        server.start();
        System.out.println("account server on 127.0.0.1:" + server.getPort() + "/tcp, accounts "
                + ((server.m_fileData != null) ? "in " + server.m_fileData : "in memory only")
                + ", verify codes valid " + (CODE_LIFETIME / 1000) + " s");
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        Thread thd = server.m_thd;
        if (thd != null) {
            thd.join();
        }
    }
}
