package stubs.update;

import stubs.HttpStandIn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the update server soft.oss.vendor.example that UpdateService downloads from (plain
 * HTTP GET, no authentication); the real one cannot be had. It serves the files of a folder:
 * GET /a/b answers with the file folder/a/b, 404 when there is none. For the app the folder holds
 * SmartLED/Android/versionDesc.txt (JSON: fileName, fileMD5, verCode, force, verName, fileSize,
 * time, content, optional content-en) and the apk that file names, next to it.
 * <p>
 * Run: {@code java stubs.update.UpdateServer <port> <folder>}; it listens on 127.0.0.1.
 * In-process: {@code new UpdateServer(0, folder).start()}, {@code getPort()}, ... {@code stop()}.
 */
public class UpdateServer extends HttpStandIn {

    private final Path m_root;

    /**
     * @param nPort   TCP port on 127.0.0.1 (0 picks a free one)
     * @param strRoot the folder whose files are served
     */
    public UpdateServer(int nPort, String strRoot) {
        super(nPort);
        m_root = new File(strRoot).getAbsoluteFile().toPath().normalize();
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(405, -1);
            return;
        }
        Path file = m_root.resolve("." + ex.getRequestURI().getPath()).normalize();
        if (!file.startsWith(m_root) || !Files.isRegularFile(file)) {
            byte[] body = ("Not found: " + ex.getRequestURI().getPath() + "\n").getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(404, body.length);
            ex.getResponseBody().write(body);
            return;
        }
        String strType = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        ex.getResponseHeaders().set("Content-Type", strType != null ? strType : "application/octet-stream");
        long lSize = Files.size(file);
        // -1: no body; 0 would mean chunked to HttpServer
        ex.sendResponseHeaders(200, lSize == 0 ? -1 : lSize);
        OutputStream os = ex.getResponseBody();
        Files.copy(file, os);
        os.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs.update.UpdateServer <port> <folder>");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(Integer.parseInt(args[0]), args[1]);
        server.start();
        System.out.println("update server on http://127.0.0.1:" + server.getPort() + "/ serving " + server.m_root);
        Thread.currentThread().join();
    }
}
