package stubs.lock;

import stubs.UdpStandIn;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for the lock server lock.server.example (UDP 12381) that LockDriver talks to; the real
 * one cannot be had. Per lock name (the 16-byte MD5 the client sends) it keeps shared read locks
 * and one exclusive write lock, each held by a holder uuid under a lease that every grant renews.
 * A request repeated by the same holder is granted again (the client resends when a reply is lost).
 * <p>
 * Format (LockDriver; shorts big-endian as decisions.md fixes it):
 * <ul>
 * <li>lock request, 34 bytes: [0]=0x01 | [1..16] MD5 of the lock name | [17..32] holder uuid |
 *     [33] 0x00 read / 0x01 write. Reply, 36 bytes: [0]=0x02 | MD5 | uuid | [33] the flag echoed |
 *     [34..35] short: 0 granted, 1 refused (held by another).</li>
 * <li>unlock request, 33 bytes: [0]=0x03 | MD5 | uuid. Reply, 35 bytes: [0]=0x04 | MD5 | uuid |
 *     [33..34] short: 0 released, 2 not held (the client takes both as released).</li>
 * </ul>
 * Other datagrams get no answer.
 * <p>
 * Run: {@code java stubs.lock.LockServer [port=12381] [leaseMillis=60000]}; it listens on 127.0.0.1.
 * In-process: {@code new LockServer(12381, 60000).start()} ... {@code stop()}.
 */
public class LockServer extends UdpStandIn {

    public static final int PORT = 12381;
    public static final long LEASE = 60 * 1000;

    public static final short CODE_OK = 0;
    public static final short CODE_REFUSED = 1;
    public static final short CODE_NOT_HELD = 2;

    /** Holders of one lock name: uuid (hex) to lease end, for readers and for the one writer. */
    private static class LockState {
        Map<String, Long> m_mapReaders = new HashMap<String, Long>();
        String m_strWriter = null;
        long m_lWriterUntil = 0;

        void expire(long lNow) {
            for (Iterator<Long> it = m_mapReaders.values().iterator(); it.hasNext();) {
                if (it.next() <= lNow) {
                    it.remove();
                }
            }
            if (m_strWriter != null && m_lWriterUntil <= lNow) {
                m_strWriter = null;
            }
        }

        boolean isEmpty() {
            return m_strWriter == null && m_mapReaders.isEmpty();
        }
    }

    private final long m_lLease;
    private final Map<String, LockState> m_mapLocks = new HashMap<String, LockState>();

    /**
     * @param nPort  UDP port on 127.0.0.1 (0 picks a free one)
     * @param lLease milliseconds a grant lasts without a renewal or release
     */
    public LockServer(int nPort, long lLease) {
        super("LockServer", nPort);
        m_lLease = lLease;
    }

    @Override
    public synchronized void stop() {
        super.stop();
        synchronized (m_mapLocks) {
            m_mapLocks.clear();
        }
    }

    @Override
    protected ByteBuffer answer(byte[] buf, int nLen) {
        ByteBuffer reply = null;
        if (nLen == 34 && buf[0] == 0x01) {
            short nCode = lock(hex(buf, 1), hex(buf, 17), buf[33] == 0x01);
            reply = ByteBuffer.allocate(36); // big-endian
            reply.put((byte) 0x02).put(buf, 1, 33).putShort(nCode);
        } else if (nLen == 33 && buf[0] == 0x03) {
            short nCode = unlock(hex(buf, 1), hex(buf, 17));
            reply = ByteBuffer.allocate(35);
            reply.put((byte) 0x04).put(buf, 1, 32).putShort(nCode);
        }
        return reply;
    }

    private short lock(String strName, String strHolder, boolean bWrite) {
        synchronized (m_mapLocks) {
            long lNow = System.currentTimeMillis();
            LockState state = m_mapLocks.get(strName);
            if (state == null) {
                state = new LockState();
                m_mapLocks.put(strName, state);
            }
            state.expire(lNow);
            if (bWrite) {
                boolean bOtherReader = state.m_mapReaders.size() > (state.m_mapReaders.containsKey(strHolder) ? 1 : 0);
                if ((state.m_strWriter != null && !state.m_strWriter.equals(strHolder)) || bOtherReader) {
                    return CODE_REFUSED;
                }
                state.m_mapReaders.remove(strHolder);
                state.m_strWriter = strHolder;
                state.m_lWriterUntil = lNow + m_lLease;
            } else if (strHolder.equals(state.m_strWriter)) {
                // the writer already excludes everyone else: renew its lease
                state.m_lWriterUntil = lNow + m_lLease;
            } else {
                if (state.m_strWriter != null) {
                    return CODE_REFUSED;
                }
                state.m_mapReaders.put(strHolder, lNow + m_lLease);
            }
            return CODE_OK;
        }
    }

    private short unlock(String strName, String strHolder) {
        synchronized (m_mapLocks) {
            LockState state = m_mapLocks.get(strName);
            if (state == null) {
                return CODE_NOT_HELD;
            }
            state.expire(System.currentTimeMillis());
            short nCode = CODE_NOT_HELD;
            if (strHolder.equals(state.m_strWriter)) {
                state.m_strWriter = null;
                nCode = CODE_OK;
            }
            if (state.m_mapReaders.remove(strHolder) != null) {
                nCode = CODE_OK;
            }
            if (state.isEmpty()) {
                m_mapLocks.remove(strName);
            }
            return nCode;
        }
    }

    private static String hex(byte[] buf, int nOffset) {
        StringBuilder sb = new StringBuilder(32);
        for (int i = nOffset; i < nOffset + 16; i++) {
            sb.append(String.format("%02x", buf[i] & 0xff));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        int nPort = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        long lLease = args.length > 1 ? Long.parseLong(args[1]) : LEASE;
        LockServer server = new LockServer(nPort, lLease);
        server.start();
        System.out.println("lock server on 127.0.0.1:" + server.getPort() + "/udp, lease " + lLease + " ms");
        Thread.currentThread().join();
    }
}
