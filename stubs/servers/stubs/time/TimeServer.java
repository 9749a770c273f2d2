package stubs.time;

import stubs.UdpStandIn;

import java.nio.ByteBuffer;
import java.time.Instant;

/**
 * Stand-in for the time server time.svr.example (UDP 12351) that TimeDriver asks; the real one
 * cannot be had. It answers with its own clock: the host clock plus an offset given to it (0 by
 * default), so a test can tell server time from device time.
 * <p>
 * Format (TimeDriver.currentTimeMillisServer; big-endian as decisions.md fixes it):
 * request, 10 bytes: [0]=0x01 [1]=0x01 | [2..5] int seconds | [6..9] int microseconds of the
 * client's send time. Reply, 18 bytes: bytes 0..9 of the request echoed as they came |
 * [10..13] int server seconds | [14..17] int server microseconds (0..999999).
 * Other datagrams get no answer.
 * <p>
 * Run: {@code java stubs.time.TimeServer [port=12351] [offsetMillis=0]}; it listens on 127.0.0.1.
 * In-process: {@code new TimeServer(12351, 0).start()} ... {@code stop()}.
 */
public class TimeServer extends UdpStandIn {

    public static final int PORT = 12351;

    private final long m_lOffset;

    /**
     * @param nPort   UDP port on 127.0.0.1 (0 picks a free one)
     * @param lOffset milliseconds added to the host clock to make this server's clock
     */
    public TimeServer(int nPort, long lOffset) {
        super("TimeServer", nPort);
        m_lOffset = lOffset;
    }

    @Override
    protected ByteBuffer answer(byte[] buf, int nLen) {
        if (nLen != 10 || buf[0] != 0x01 || buf[1] != 0x01) {
            return null;
        }
        Instant now = Instant.now().plusMillis(m_lOffset);
        ByteBuffer reply = ByteBuffer.allocate(18); // big-endian
        reply.put(buf, 0, 10);
        reply.putInt((int) now.getEpochSecond());
        reply.putInt(now.getNano() / 1000);
        return reply;
    }

    public static void main(String[] args) throws Exception {
        int nPort = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        long lOffset = args.length > 1 ? Long.parseLong(args[1]) : 0;
        TimeServer server = new TimeServer(nPort, lOffset);
        server.start();
        System.out.println("time server on 127.0.0.1:" + server.getPort() + "/udp, clock offset " + lOffset + " ms");
        Thread.currentThread().join();
    }
}
