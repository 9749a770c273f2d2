package cn.pridalor.app.smartdevice.anr.logic.module.xldevice;

import cn.pridalor.app.smartdevice.anr.core.utils.WiFiInfo;
import cn.pridalor.app.smartdevice.anr.logic.driver.config.Config;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.crossport.XLNetworkManager;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEIOError;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLEInvalidParam;
import cn.pridalor.app.smartdevice.anr.logic.module.xldevice.exception.XLENotFound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The core's link to the lamps (the PHYSICS devices) over UDP, one per begun manager.<br>
 * Lamps listen on UDP port PORT of the addresses that Config.LAMP_ADDRESSES lists (separated by
 * ','; on a phone the Wi-Fi LAN's broadcast address). Every PROBE_PERIOD ms, and at once on
 * refresh, the link probes them and hands the answers to the manager, which learns from them which
 * lamps (known by their bssid) are reached. Each answer also gives the lamp's own address, where
 * the reads and writes of its SmartLED.* props then go; they wait at most TIMEOUT ms.<br>
 * Messages (the lamp stand-in stubs/servers/stubs/lamp/Lamp.java speaks the same). Numbers are
 * big-endian; text = 1 length byte + UTF-8 bytes; value = 2 length bytes + the raw bytes.<br>
 * - request: 'X' 'L', byte op, int seq, text SSID of the phone's Wi-Fi, text MAC of the phone's
 *   Wi-Fi, then by op: 1 PROBE: nothing; 2 GET: text prop name; 3 SET: text prop name, value.<br>
 * - answer, sent back to the request's source: 'X' 'L', byte op | 0x80, int seq (echoed), byte
 *   status (0 done, 1 no such prop, 2 value refused), then for PROBE: text bssid (the lamp's MAC,
 *   "aa:bb:cc:dd:ee:ff"), text nickname; for GET with status 0: value.<br>
 * A lamp hears only the phones on the network it is on (its own access point, or the router it
 * joined): the SSID in each request says which network the phone is on, and a lamp that is not on
 * it does not answer.
 */
final class XLLampLink {
    /** The lamps' UDP port. */
    static final int PORT = 12391;
    /** ms between two probes. */
    static final long PROBE_PERIOD = 3000L;
    /** ms the answers to a probe are collected. */
    static final long PROBE_WAIT = 1000L;
    /** ms a read or write waits for the lamp. */
    static final long TIMEOUT = 2000L;

    static final byte OP_PROBE = 1;
    static final byte OP_GET = 2;
    static final byte OP_SET = 3;
    static final byte STATUS_OK = 0;
    static final byte STATUS_NOT_FOUND = 1;
    static final byte STATUS_REFUSED = 2;

    /**
     * A lamp that answered a probe.
     */
    static final class Answer {
        final String m_strBssid;      // lower case
        final String m_strNickname;
        final long m_lSent;           // System.nanoTime() when the probe was sent

        Answer(String strBssid, String strNickname, long lSent) {
            m_strBssid = strBssid;
            m_strNickname = strNickname;
            m_lSent = lSent;
        }
    }

    private static final class Reply {
        byte m_nOp;
        int m_nSeq;
        byte m_nStatus;
        ByteBuffer m_body;
        InetSocketAddress m_from;
    }

    private static final class Pending {
        final CountDownLatch m_latch = new CountDownLatch(1);
        volatile Reply m_reply = null;
    }

    private final XLManagerCore m_core;
    private XLNetworkManager m_network = null;
    private DatagramSocket m_socket = null;
    private Thread m_thdRecv = null;
    private Thread m_thdProbe = null;
    private volatile boolean m_bRunning = false;
    private final AtomicInteger m_nSeq = new AtomicInteger((int) System.nanoTime());
    private final ConcurrentHashMap<Integer, Pending> m_pending = new ConcurrentHashMap<Integer, Pending>();
    /** Where each reached lamp answered from, by bssid. */
    private final ConcurrentHashMap<String, InetSocketAddress> m_addresses = new ConcurrentHashMap<String, InetSocketAddress>();

    // guarded by m_probeLock
    private final Object m_probeLock = new Object();
    private int m_nProbeSeq = 0;
    private ArrayList<Reply> m_probeReplies = null;
    private final ArrayList<XLDeviceNode> m_refresh = new ArrayList<XLDeviceNode>();
    private boolean m_bProbeNow = false;

    XLLampLink(XLManagerCore core) {
        m_core = core;
    }

    /**
     * Opens the socket and starts probing (the first probe at once).
     */
    void start() {
        try {
            m_socket = new DatagramSocket();
            m_socket.setBroadcast(true);
        } catch (SocketException e) {
            throw new XLEIOError("XLDeviceManager::begin::The lamp link cannot open its socket!");
        }
        m_bRunning = true;
        m_thdRecv = new Thread("XLLampLinkRecv") {
            @Override
            public void run() {
                receive();
            }
        };
        m_thdProbe = new Thread("XLLampLinkProbe") {
            @Override
            public void run() {
                probeLoop();
            }
        };
        m_thdRecv.setDaemon(true);
        m_thdProbe.setDaemon(true);
        m_thdRecv.start();
        m_thdProbe.start();
    }

    /**
     * Stops probing and closes the socket; waiting reads and writes fail.
     */
    void stop() {
        m_bRunning = false;
        synchronized (m_probeLock) {
            m_probeLock.notifyAll();
        }
        if (m_socket != null) {
            m_socket.close();
        }
        for (Pending pending : m_pending.values()) {
            pending.m_latch.countDown();
        }
    }

    /**
     * Probes at once; the manager hears the result with node among the refreshed.
     */
    void refresh(XLDeviceNode node) {
        synchronized (m_probeLock) {
            if (!m_refresh.contains(node)) {
                m_refresh.add(node);
            }
            m_bProbeNow = true;
            m_probeLock.notifyAll();
        }
    }

    /**
     * The prop's value as the lamp has it; XLEIOError when the lamp is not reached or does not
     * answer in time, XLENotFound when it has no such prop.
     */
    byte[] get(String strBssid, String strName) {
        Reply reply = request(strBssid, OP_GET, strName, null, 0);
        if (reply.m_nStatus == STATUS_NOT_FOUND) {
            throw new XLENotFound("XLDevice::getProp::The lamp has no such prop!");
        }
        if (reply.m_nStatus != STATUS_OK) {
            throw new XLEInvalidParam("XLDevice::getProp::The lamp refused the read!");
        }
        return readValue(reply.m_body);
    }

    /**
     * Sets the prop on the lamp to value[0..nSize); errors as for get, XLEInvalidParam when the
     * lamp refuses the value.
     */
    void set(String strBssid, String strName, byte[] value, int nSize) {
        Reply reply = request(strBssid, OP_SET, strName, value, nSize);
        if (reply.m_nStatus == STATUS_NOT_FOUND) {
            throw new XLENotFound("XLDevice::setProp::The lamp has no such prop!");
        }
        if (reply.m_nStatus != STATUS_OK) {
            throw new XLEInvalidParam("XLDevice::setProp::The lamp refused the value!");
        }
    }

    /// BEGIN Internal
    private Reply request(String strBssid, byte nOp, String strName, byte[] value, int nSize) {
        InetSocketAddress address = (strBssid == null) ? null : m_addresses.get(strBssid.toLowerCase(Locale.US));
        WiFiInfo wifi = currentWiFi();
        if (!m_bRunning || address == null || wifi == null) {
            throw new XLEIOError("XLDevice::The lamp is not reached!");
        }
        int nSeq = m_nSeq.incrementAndGet();
        Pending pending = new Pending();
        m_pending.put(nSeq, pending);
        try {
            ByteArrayOutputStream out = header(nOp, nSeq, wifi);
            writeText(out, strName);
            if (nOp == OP_SET) {
                out.write(nSize >> 8);
                out.write(nSize);
                out.write(value, 0, nSize);
            }
            byte[] data = out.toByteArray();
            m_socket.send(new DatagramPacket(data, data.length, address));
            if (!pending.m_latch.await(TIMEOUT, TimeUnit.MILLISECONDS) || pending.m_reply == null) {
                if (m_bRunning) {
                    m_addresses.remove(strBssid.toLowerCase(Locale.US), address);
                    m_core.lampLost(this, strBssid);
                }
                throw new XLEIOError("XLDevice::The lamp does not answer!");
            }
            return pending.m_reply;
        } catch (IOException e) {
            throw new XLEIOError("XLDevice::The request cannot be sent to the lamp!");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new XLEIOError("XLDevice::The request was interrupted!");
        } finally {
            m_pending.remove(nSeq);
        }
    }

    /**
     * The network the phone is on, or null when it is on no Wi-Fi (or the app's network driver is
     * not there).
     */
    private WiFiInfo currentWiFi() {
        try {
            if (m_network == null) {
                m_network = new XLNetworkManager();
            }
            return m_network.getWiFiInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void probeLoop() {
        while (m_bRunning) {
            ArrayList<XLDeviceNode> refreshed;
            synchronized (m_probeLock) {
                m_bProbeNow = false;
                refreshed = new ArrayList<XLDeviceNode>(m_refresh);
                m_refresh.clear();
            }
            ArrayList<Answer> answers = probe();
            if (!m_bRunning) {
                break;
            }
            m_core.lampsProbed(this, answers, refreshed);
            synchronized (m_probeLock) {
                long lEnd = System.currentTimeMillis() + PROBE_PERIOD;
                long lWait;
                while (m_bRunning && !m_bProbeNow && (lWait = lEnd - System.currentTimeMillis()) > 0) {
                    try {
                        m_probeLock.wait(lWait);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sends a probe to every address and collects the answers for PROBE_WAIT ms; none when the
     * phone is on no Wi-Fi.
     */
    private ArrayList<Answer> probe() {
        ArrayList<Answer> answers = new ArrayList<Answer>();
        WiFiInfo wifi = currentWiFi();
        if (wifi == null) {
            m_addresses.clear();
            return answers;
        }
        int nSeq = m_nSeq.incrementAndGet();
        synchronized (m_probeLock) {
            m_nProbeSeq = nSeq;
            m_probeReplies = new ArrayList<Reply>();
        }
        byte[] data = header(OP_PROBE, nSeq, wifi).toByteArray();
        long lSent = System.nanoTime();
        for (String strAddress : Config.LAMP_ADDRESSES.split(",")) {
            strAddress = strAddress.trim();
            if (strAddress.isEmpty()) {
                continue;
            }
            try {
                m_socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(strAddress), PORT));
            } catch (IOException e) {
            }
        }
        try {
            Thread.sleep(PROBE_WAIT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        ArrayList<Reply> replies;
        synchronized (m_probeLock) {
            replies = m_probeReplies;
            m_probeReplies = null;
        }
        ArrayList<String> reached = new ArrayList<String>();
        for (Reply reply : replies) {
            try {
                String strBssid = readText(reply.m_body).toLowerCase(Locale.US);
                String strNickname = readText(reply.m_body);
                if (reached.contains(strBssid)) {
                    continue;
                }
                reached.add(strBssid);
                m_addresses.put(strBssid, reply.m_from);
                answers.add(new Answer(strBssid, strNickname, lSent));
            } catch (RuntimeException e) {
            }
        }
        m_addresses.keySet().retainAll(reached);
        return answers;
    }

    private void receive() {
        byte[] buf = new byte[65536];
        while (m_bRunning) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                m_socket.receive(packet);
            } catch (IOException e) {
                if (m_bRunning) {
                    continue;
                }
                return;
            }
            Reply reply = parse(packet);
            if (reply == null) {
                continue;
            }
            if (reply.m_nOp == OP_PROBE) {
                synchronized (m_probeLock) {
                    if (m_probeReplies != null && reply.m_nSeq == m_nProbeSeq && reply.m_nStatus == STATUS_OK) {
                        m_probeReplies.add(reply);
                    }
                }
            } else {
                Pending pending = m_pending.get(reply.m_nSeq);
                if (pending != null) {
                    pending.m_reply = reply;
                    pending.m_latch.countDown();
                }
            }
        }
    }

    /**
     * An answer, or null for anything else.
     */
    private static Reply parse(DatagramPacket packet) {
        ByteBuffer bb = ByteBuffer.wrap(packet.getData(), 0, packet.getLength());
        if (bb.remaining() < 8 || bb.get() != 'X' || bb.get() != 'L') {
            return null;
        }
        byte nOp = bb.get();
        if ((nOp & 0x80) == 0) {
            return null;
        }
        Reply reply = new Reply();
        reply.m_nOp = (byte) (nOp & 0x7F);
        reply.m_nSeq = bb.getInt();
        reply.m_nStatus = bb.get();
        byte[] body = new byte[bb.remaining()];
        bb.get(body);
        reply.m_body = ByteBuffer.wrap(body);
        reply.m_from = (InetSocketAddress) packet.getSocketAddress();
        return reply;
    }

    private static ByteArrayOutputStream header(byte nOp, int nSeq, WiFiInfo wifi) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('X');
        out.write('L');
        out.write(nOp);
        out.write(nSeq >> 24);
        out.write(nSeq >> 16);
        out.write(nSeq >> 8);
        out.write(nSeq);
        writeText(out, wifi.ssid);
        writeText(out, wifi.mac);
        return out;
    }

    private static void writeText(ByteArrayOutputStream out, String str) {
        byte[] bytes = (str == null) ? new byte[0] : str.getBytes(StandardCharsets.UTF_8);
        int nLength = Math.min(bytes.length, 255);
        out.write(nLength);
        out.write(bytes, 0, nLength);
    }

    private static String readText(ByteBuffer bb) {
        byte[] bytes = new byte[bb.get() & 0xFF];
        bb.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readValue(ByteBuffer bb) {
        try {
            byte[] bytes = new byte[bb.getShort() & 0xFFFF];
            bb.get(bytes);
            return bytes;
        } catch (RuntimeException e) {
            throw new XLEIOError("XLDevice::getProp::The lamp's answer is cut short!");
        }
    }
    /// END Internal
}
