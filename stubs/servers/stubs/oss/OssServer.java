package stubs.oss;

import stubs.HttpStandIn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the cloud object storage (OSS) that OSSDriver talks to for the user data sync
 * (LogicControlCenter.OSS over OSSDriver; callers DeviceSyncHelper and DeviceMgr); the real one
 * cannot be had. One bucket, addressed virtual-host style: the client's domain is
 * {@code http://127.0.0.1:<port>/} and an object's path is {@code /<key>}. Objects are kept as
 * files under a folder (key {@code a/b/c} is the file {@code folder/a/b/c}).
 * <p>
 * Every request must carry {@code Authorization: OSS <accessKeyId>:<signature>}, the signature
 * being Base64(HMAC-SHA1(secret, VERB\nContent-MD5\nContent-Type\nDate\n/bucket/key[?delete]))
 * over the request's own headers; the query other than {@code ?delete} is not signed. A missing or
 * wrong one is refused with 403. The Date is not checked against the clock.
 * <ul>
 * <li>GET /key: the object, with its ETag; 404 when absent.</li>
 * <li>HEAD /key: the ETag and Content-Length; 404 when absent.</li>
 * <li>PUT /key: stores the body, 200 with the ETag.</li>
 * <li>POST /?delete: multi-delete; body {@code <Delete><Quiet>true</Quiet><Object><Key>k</Key>
 *     </Object>...</Delete>} with a Content-MD5 header that must match it; absent keys are fine.</li>
 * <li>GET /?prefix=p&amp;marker=m&amp;max-keys=n: ListBucketResult of the full keys starting with
 *     p and sorting after m (max-keys 100 by default, at most 1000); when more remain,
 *     IsTruncated is true and NextMarker holds the last key returned.</li>
 * </ul>
 * ETag: {@code "<MD5 of the content, upper-case hex>"}, the same for the same content on GET, HEAD,
 * PUT and in the listing.
 * <p>
 * Run: {@code java stubs.oss.OssServer <port> <folder> <bucket> <accessKeyId> <accessKeySecret>};
 * it listens on 127.0.0.1. In-process: {@code new OssServer(0, folder, bucket, id, secret).start()},
 * {@code getPort()}, ... {@code stop()}.
 */
public class OssServer extends HttpStandIn {

    /** Folder under the root where uploads are written before they replace the object. */
    private static final String UPLOADS = ".uploads";

    private final Path m_root;
    private final String m_strBucket;
    private final String m_strAccessKeyId;
    private final String m_strAccessKeySecret;

    /**
     * @param nPort              TCP port on 127.0.0.1 (0 picks a free one)
     * @param strRoot            the folder that keeps the objects
     * @param strBucket          the bucket name the client signs with
     * @param strAccessKeyId     the access key id the client sends
     * @param strAccessKeySecret the secret the client signs with
     */
    public OssServer(int nPort, String strRoot, String strBucket, String strAccessKeyId, String strAccessKeySecret) {
        super(nPort);
        m_root = new File(strRoot).getAbsoluteFile().toPath().normalize();
        m_strBucket = strBucket;
        m_strAccessKeyId = strAccessKeyId;
        m_strAccessKeySecret = strAccessKeySecret;
    }

    @Override
    public synchronized void start() throws IOException {
        Files.createDirectories(m_root.resolve(UPLOADS));
        super.start();
    }

    @Override
    protected void serve(HttpExchange ex) throws IOException {
        try {
            answer(ex);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String strMethod = ex.getRequestMethod();
        String strPath = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        boolean bDelete = query.containsKey("delete");

        String strToSign = strMethod + "\n"
                + header(ex, "Content-MD5") + "\n"
                + header(ex, "Content-Type") + "\n"
                + header(ex, "Date") + "\n"
                + "/" + m_strBucket + strPath + (bDelete ? "?delete" : "");
        String strExpected = "OSS " + m_strAccessKeyId + ":" + sign(strToSign);
        if (!strExpected.equals(header(ex, "Authorization"))) {
            error(ex, 403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided.", strToSign);
            return;
        }

        if ("POST".equals(strMethod) && bDelete && "/".equals(strPath)) {
            deleteObjects(ex);
        } else if ("GET".equals(strMethod) && "/".equals(strPath)) {
            listObjects(ex, query);
        } else if ("/".equals(strPath)) {
            error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", null);
        } else {
            String strKey = strPath.substring(1);
            Path file = m_root.resolve(strKey).normalize();
            if (!file.startsWith(m_root) || file.equals(m_root) || file.startsWith(m_root.resolve(UPLOADS))
                    || strKey.endsWith("/")) {
                error(ex, 400, "InvalidObjectName", "The specified object name is not valid.", null);
            } else if ("GET".equals(strMethod) || "HEAD".equals(strMethod)) {
                getObject(ex, file, "HEAD".equals(strMethod));
            } else if ("PUT".equals(strMethod)) {
                putObject(ex, file);
            } else {
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", null);
            }
        }
    }

    private void getObject(HttpExchange ex, Path file, boolean bHead) throws IOException {
        byte[] data;
        try {
            data = Files.readAllBytes(file);
        } catch (IOException e) {
            // absent, or a "directory" part of longer keys
            error(ex, 404, "NoSuchKey", "The specified key does not exist.", null);
            return;
        }
        ex.getResponseHeaders().set("ETag", etag(data));
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (bHead) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
        } else {
            // -1: no body; 0 would mean chunked to HttpServer
            ex.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            OutputStream os = ex.getResponseBody();
            os.write(data);
            os.flush();
        }
    }

    private void putObject(HttpExchange ex, Path file) throws IOException {
        Path tmp = Files.createTempFile(m_root.resolve(UPLOADS), "put", null);
        try {
            MessageDigest md = md5();
            try (InputStream is = ex.getRequestBody(); OutputStream os = Files.newOutputStream(tmp)) {
                byte[] buf = new byte[64 * 1024];
                for (int n; (n = is.read(buf)) != -1;) {
                    os.write(buf, 0, n);
                    md.update(buf, 0, n);
                }
            }
            Files.createDirectories(file.getParent());
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            ex.getResponseHeaders().set("ETag", "\"" + hex(md.digest()) + "\"");
            ex.sendResponseHeaders(200, -1);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    private void deleteObjects(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String strMD5 = Base64.getEncoder().encodeToString(md5().digest(body));
        if (!strMD5.equals(header(ex, "Content-MD5"))) {
            error(ex, 400, "InvalidDigest", "The Content-MD5 you specified was invalid.", null);
            return;
        }
        List<String> keys = new ArrayList<String>();
        boolean bQuiet;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            NodeList nodes = doc.getElementsByTagName("Key");
            for (int i = 0; i < nodes.getLength(); i++) {
                keys.add(nodes.item(i).getTextContent());
            }
            NodeList quiet = doc.getElementsByTagName("Quiet");
            bQuiet = quiet.getLength() > 0 && "true".equalsIgnoreCase(quiet.item(0).getTextContent().trim());
        } catch (Exception e) {
            error(ex, 400, "MalformedXML", "The XML you provided was not well-formed.", null);
            return;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DeleteResult>");
        for (String strKey : keys) {
            Path file = m_root.resolve(strKey).normalize();
            if (file.startsWith(m_root) && !file.equals(m_root) && !file.startsWith(m_root.resolve(UPLOADS))
                    && Files.isRegularFile(file)) {
                Files.deleteIfExists(file);
                // drop the folders the key leaves empty
                for (Path dir = file.getParent(); !dir.equals(m_root); dir = dir.getParent()) {
                    try {
                        Files.delete(dir);
                    } catch (IOException e) {
                        break;
                    }
                }
            }
            if (!bQuiet) {
                sb.append("<Deleted><Key>").append(xml(strKey)).append("</Key></Deleted>");
            }
        }
        sb.append("</DeleteResult>\n");
        sendXml(ex, 200, sb.toString());
    }

    private void listObjects(HttpExchange ex, Map<String, String> query) throws IOException {
        String strPrefix = query.containsKey("prefix") ? query.get("prefix") : "";
        String strMarker = query.containsKey("marker") ? query.get("marker") : "";
        int nMaxKeys = 100;
        if (query.containsKey("max-keys")) {
            try {
                nMaxKeys = Math.max(1, Math.min(1000, Integer.parseInt(query.get("max-keys"))));
            } catch (NumberFormatException e) {
                error(ex, 400, "InvalidArgument", "max-keys is not a number.", null);
                return;
            }
        }

        // walk only the folder the prefix names, then filter by the rest of it
        TreeMap<String, Path> found = new TreeMap<String, Path>();
        String strBase = strPrefix.substring(0, strPrefix.lastIndexOf('/') + 1);
        Path start = m_root.resolve(strBase).normalize();
        if (start.startsWith(m_root)) {
            collect(start, found);
        }
        List<String> keys = new ArrayList<String>();
        boolean bTruncated = false;
        for (String strKey : found.keySet()) {
            if (!strKey.startsWith(strPrefix) || strKey.compareTo(strMarker) <= 0) {
                continue;
            }
            if (keys.size() == nMaxKeys) {
                bTruncated = true;
                break;
            }
            keys.add(strKey);
        }

        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>");
        sb.append("<Name>").append(xml(m_strBucket)).append("</Name>");
        sb.append("<Prefix>").append(xml(strPrefix)).append("</Prefix>");
        sb.append("<Marker>").append(xml(strMarker)).append("</Marker>");
        sb.append("<MaxKeys>").append(nMaxKeys).append("</MaxKeys>");
        sb.append("<Delimiter></Delimiter>");
        sb.append("<IsTruncated>").append(bTruncated).append("</IsTruncated>");
        if (bTruncated) {
            sb.append("<NextMarker>").append(xml(keys.get(keys.size() - 1))).append("</NextMarker>");
        }
        for (String strKey : keys) {
            Path file = found.get(strKey);
            byte[] data;
            Instant modified;
            try {
                data = Files.readAllBytes(file);
                modified = Files.getLastModifiedTime(file).toInstant().truncatedTo(ChronoUnit.MILLIS);
            } catch (IOException e) {
                continue; // deleted meanwhile
            }
            sb.append("<Contents><Key>").append(xml(strKey)).append("</Key>");
            sb.append("<LastModified>").append(modified).append("</LastModified>");
            sb.append("<ETag>").append(xml(etag(data))).append("</ETag>");
            sb.append("<Type>Normal</Type><Size>").append(data.length).append("</Size>");
            sb.append("<StorageClass>Standard</StorageClass></Contents>");
        }
        sb.append("</ListBucketResult>\n");
        sendXml(ex, 200, sb.toString());
    }

    private void collect(Path dir, Map<String, Path> found) throws IOException {
        if (!Files.isDirectory(dir) || dir.equals(m_root.resolve(UPLOADS))) {
            return;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path p : ds) {
                if (Files.isDirectory(p)) {
                    collect(p, found);
                } else if (Files.isRegularFile(p)) {
                    found.put(m_root.relativize(p).toString().replace(File.separatorChar, '/'), p);
                }
            }
        }
    }

    private String sign(String strToSign) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(m_strAccessKeySecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(strToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void error(HttpExchange ex, int nStatus, String strCode, String strMessage, String strToSign)
            throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>");
        sb.append("<Code>").append(strCode).append("</Code>");
        sb.append("<Message>").append(xml(strMessage)).append("</Message>");
        if (strToSign != null) {
            sb.append("<StringToSign>").append(xml(strToSign)).append("</StringToSign>");
        }
        sb.append("</Error>\n");
        sendXml(ex, nStatus, sb.toString());
    }

    private static void sendXml(HttpExchange ex, int nStatus, String strXml) throws IOException {
        byte[] body = strXml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/xml");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(nStatus, -1);
            return;
        }
        ex.sendResponseHeaders(nStatus, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.flush();
    }

    /** Query parameters, percent-decoded ("+" stays as it is, as in keys); a bare name maps to "". */
    private static Map<String, String> parseQuery(String strRawQuery) {
        Map<String, String> map = new HashMap<String, String>();
        if (strRawQuery == null || strRawQuery.isEmpty()) {
            return map;
        }
        for (String strPart : strRawQuery.split("&")) {
            int n = strPart.indexOf('=');
            if (n < 0) {
                map.put(percentDecode(strPart), "");
            } else {
                map.put(percentDecode(strPart.substring(0, n)), percentDecode(strPart.substring(n + 1)));
            }
        }
        return map;
    }

    private static String percentDecode(String s) {
        return java.net.URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String header(HttpExchange ex, String strName) {
        String strValue = ex.getRequestHeaders().getFirst(strName);
        return strValue == null ? "" : strValue;
    }

    private static String etag(byte[] data) {
        return "\"" + hex(md5().digest(data)) + "\"";
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 5) {
            System.err.println("usage: java stubs.oss.OssServer <port> <folder> <bucket> <accessKeyId> <accessKeySecret>");
            System.exit(2);
        }
        OssServer server = new OssServer(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4]);
        server.start();
        System.out.println("oss server on http://127.0.0.1:" + server.getPort() + "/ bucket " + args[2]
                + ", objects in " + server.m_root);
        Thread.currentThread().join();
    }
}
