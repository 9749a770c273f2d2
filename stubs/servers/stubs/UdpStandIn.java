package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Part of the stand-ins for outside servers: one UDP socket on 127.0.0.1 served by one daemon
 * thread; start, stop and the bound port. A subclass answers each datagram in answer().
 */
public abstract class UdpStandIn {
    private final String m_strName;
    private final int m_nPort;
    private DatagramSocket m_socket = null;
    private Thread m_thd = null;

    /**
     * @param strName the serving thread's name, followed by the port
     * @param nPort   UDP port on 127.0.0.1 (0 picks a free one)
     */
    protected UdpStandIn(String strName, int nPort) {
        m_strName = strName;
        m_nPort = nPort;
    }

    public synchronized void start() throws SocketException {
        m_socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_nPort));
        final DatagramSocket socket = m_socket;
        m_thd = new Thread(m_strName + ":" + socket.getLocalPort()) {
            public void run() {
                serve(socket);
            }
        };
        m_thd.setDaemon(true);
        m_thd.start();
    }

    public synchronized void stop() {
        if (m_socket != null) {
            m_socket.close();
            m_socket = null;
        }
        if (m_thd != null) {
            try {
                m_thd.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            m_thd = null;
        }
    }

    /** The bound port (useful when 0 was given). */
    public synchronized int getPort() {
        return m_socket.getLocalPort();
    }

    /** Answers datagrams until the socket is closed. */
    private void serve(DatagramSocket socket) {
        byte[] buf = new byte[64];
        DatagramPacket recvPacket = new DatagramPacket(buf, buf.length);
        while (!socket.isClosed()) {
            try {
                recvPacket.setLength(buf.length);
                socket.receive(recvPacket);
                ByteBuffer reply = answer(buf, recvPacket.getLength());
                if (reply != null) {
                    socket.send(new DatagramPacket(reply.array(), reply.capacity(), recvPacket.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The reply to one datagram of nLen bytes in buf, or null to send none. */
    protected abstract ByteBuffer answer(byte[] buf, int nLen);
}
