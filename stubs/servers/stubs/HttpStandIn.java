package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the stand-ins for outside servers: an HTTP server on 127.0.0.1 whose every request goes
 * to serve(); start, stop and the bound port.
 */
public abstract class HttpStandIn {
    private final int m_nPort;
    private HttpServer m_server = null;
    private ExecutorService m_executor = null;

    /**
     * @param nPort TCP port on 127.0.0.1 (0 picks a free one)
     */
    protected HttpStandIn(int nPort) {
        m_nPort = nPort;
    }

    public synchronized void start() throws IOException {
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_nPort), 0);
        m_server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } finally {
                    ex.close();
                }
            }
        });
        m_executor = Executors.newCachedThreadPool();
        m_server.setExecutor(m_executor);
        m_server.start();
    }

    public synchronized void stop() {
        if (m_server != null) {
            m_server.stop(0);
            m_server = null;
        }
        if (m_executor != null) {
            m_executor.shutdownNow();
            m_executor = null;
        }
    }

    /** The bound port (useful when 0 was given). */
    public synchronized int getPort() {
        return m_server.getAddress().getPort();
    }

    /** Answers one request; the exchange is closed afterwards. */
    protected abstract void serve(HttpExchange ex) throws IOException;
}
