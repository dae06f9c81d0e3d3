package standin.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the Aliyun OSS endpoint (not the real service): the REST calls the OSS Android SDK
 * makes for the app's uploads and downloads, path style (/bucket/key) on plain HTTP on loopback; on
 * HTTPS it also serves the URLs the app builds, virtual-host style (https://bucket.localhost:port/key).
 * Objects are files under a folder, so bytes really move. put, get, head, append and multipart
 * (initiate, upload part, list parts, complete, abort). Writes need credentials that the backend
 * stand-in handed out (GetSecurityToken); reads are public.
 */
public class ObjectStore {
    private static final Set<String> credentials = ConcurrentHashMap.newKeySet();
    private static final AtomicLong uploadIds = new AtomicLong();
    private final File root;
    private HttpServer server;
    private HttpsServer https;

    public ObjectStore(File root) {
        this.root = root;
    }

    /** Lets writes signed with this STS key id and token through. */
    public static void allow(String accessKeyId, String securityToken) {
        credentials.add(accessKeyId + "\n" + securityToken);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** The same store on HTTPS, for the URLs the app shows; answers with the given TLS context. */
    public int startHttps(int port, SSLContext ssl) throws IOException {
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        return https.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (https != null) https.stop(0);
    }

    /** A test's hook: a part upload whose number this refuses is answered 403, as a store that stops taking it. */
    public volatile java.util.function.IntPredicate acceptPart = n -> true;

    /** The file that holds an object, e.g. for a test to check what was uploaded. */
    public File file(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            if (host.endsWith(".localhost")) {
                path = "/" + host.substring(0, host.length() - ".localhost".length()) + path;
            }
            int slash = path.indexOf('/', 1);
            String bucket = slash < 0 ? path.substring(1) : path.substring(1, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            if (bucket.isEmpty() || key.isEmpty() || key.contains("..")) {
                error(ex, 400, "InvalidObjectName", "bad object name");
                return;
            }
            File f = file(bucket, key);
            // Real OSS checks the request's signature with the secret key. This stub only matches
            // the access key id (between "OSS " and the last colon of Authorization) and the
            // x-oss-security-token against what allow() stored, and never checks the signature
            // after the colon.
            if (!method.equals("GET") && !method.equals("HEAD") && !authorized(ex)) {
                error(ex, 403, "InvalidAccessKeyId", "The OSS Access Key Id you provided does not exist in our records.");
                return;
            }
            if (method.equals("GET") && q.containsKey("uploadId")) {
                listParts(ex, bucket, key, q.get("uploadId"));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                if (!f.isFile()) {
                    error(ex, 404, "NoSuchKey", "The specified key does not exist.");
                    return;
                }
                // Unlike OSS, which answers a valid Range header with 206 and only those bytes,
                // this stub ignores Range and always returns the whole object with 200.
                byte[] data = Files.readAllBytes(f.toPath());
                ex.getResponseHeaders().set("Last-Modified", httpDate(f.lastModified()));
                ex.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                    send(ex, 200, null);
                } else {
                    send(ex, 200, data);
                }
            } else if (method.equals("PUT") && q.containsKey("uploadId") && !acceptPart.test(Integer.parseInt(q.get("partNumber")))) {
                error(ex, 403, "AccessDenied", "part refused");
            } else if (method.equals("PUT") && q.containsKey("uploadId")) {
                File part = new File(uploadDir(bucket, q.get("uploadId")), q.get("partNumber"));
                if (!part.getParentFile().isDirectory()) {
                    error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
                    return;
                }
                Files.write(part.toPath(), body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                send(ex, 200, null);
            } else if (method.equals("PUT")) {
                f.getParentFile().mkdirs();
                // OSS rejects a body whose Content-MD5 header does not match it. This stub writes
                // the body without looking at that header.
                Files.write(f.toPath(), body);
                ex.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
                send(ex, 200, null);
            } else if (method.equals("POST") && q.containsKey("append")) {
                long position = Long.parseLong(q.get("position"));
                long length = f.isFile() ? f.length() : 0;
                if (position != length) {
                    ex.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(length));
                    error(ex, 409, "PositionNotEqualToLength", "Position is not equal to file length");
                    return;
                }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                ex.getResponseHeaders().set("x-oss-next-append-position", String.valueOf(length + body.length));
                send(ex, 200, null);
            } else if (method.equals("POST") && q.containsKey("uploads")) {
                String uploadId = Long.toHexString(System.nanoTime()) + uploadIds.incrementAndGet();
                uploadDir(bucket, uploadId).mkdirs();
                xml(ex, 200, "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + esc(key)
                        + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
            } else if (method.equals("POST") && q.containsKey("uploadId")) {
                // OSS's complete call takes the list of parts to join from the request body. This
                // stub ignores that body and joins every part uploaded so far, in part-number
                // order, so a part left out of the client's list still ends up in the object.
                File dir = uploadDir(bucket, q.get("uploadId"));
                TreeMap<Integer, File> parts = parts(dir);
                if (parts == null) {
                    error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
                    return;
                }
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (File p : parts.values()) {
                    all.write(Files.readAllBytes(p.toPath()));
                }
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), all.toByteArray());
                deleteDir(dir);
                xml(ex, 200, "<CompleteMultipartUploadResult><Location>/" + bucket + "/" + esc(key) + "</Location><Bucket>"
                        + bucket + "</Bucket><Key>" + esc(key) + "</Key><ETag>\"" + md5(all.toByteArray())
                        + "\"</ETag></CompleteMultipartUploadResult>");
            } else if (method.equals("DELETE") && q.containsKey("uploadId")) {
                deleteDir(uploadDir(bucket, q.get("uploadId")));
                send(ex, 204, null);
            } else if (method.equals("DELETE")) {
                Files.deleteIfExists(f.toPath());
                send(ex, 204, null);
            } else {
                error(ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
            }
        } catch (Exception e) {
            error(ex, 500, "InternalError", String.valueOf(e));
        }
    }

    private void listParts(HttpExchange ex, String bucket, String key, String uploadId) throws Exception {
        TreeMap<Integer, File> parts = parts(uploadDir(bucket, uploadId));
        if (parts == null) {
            error(ex, 404, "NoSuchUpload", "The specified upload does not exist.");
            return;
        }
        // IsTruncated is always false here, and max-parts and part-number-marker are ignored, so
        // every part comes back in one page. OSS pages this list instead.
        StringBuilder sb = new StringBuilder("<ListPartsResult><Bucket>" + bucket + "</Bucket><Key>" + esc(key)
                + "</Key><UploadId>" + uploadId + "</UploadId><IsTruncated>false</IsTruncated>");
        for (Map.Entry<Integer, File> p : parts.entrySet()) {
            sb.append("<Part><PartNumber>").append(p.getKey()).append("</PartNumber><LastModified>")
                    .append(isoDate(p.getValue().lastModified())).append("</LastModified><ETag>\"")
                    .append(md5(Files.readAllBytes(p.getValue().toPath()))).append("\"</ETag><Size>")
                    .append(p.getValue().length()).append("</Size></Part>");
        }
        xml(ex, 200, sb.append("</ListPartsResult>").toString());
    }

    private boolean authorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = ex.getRequestHeaders().getFirst("x-oss-security-token");
        if (auth == null || token == null || !auth.startsWith("OSS ") || auth.indexOf(':') < 0) return false;
        return credentials.contains(auth.substring(4, auth.lastIndexOf(':')).trim() + "\n" + token);
    }

    private File uploadDir(String bucket, String uploadId) {
        return new File(new File(root, ".uploads"), bucket + "-" + uploadId.replaceAll("[^0-9a-zA-Z]", ""));
    }

    private static TreeMap<Integer, File> parts(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return null;
        TreeMap<Integer, File> parts = new TreeMap<>();
        for (File p : files) parts.put(Integer.valueOf(p.getName()), p);
        return parts;
    }

    private static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message><RequestId>"
                + Long.toHexString(System.nanoTime()) + "</RequestId><HostId>localhost</HostId></Error>");
    }

    private static void xml(HttpExchange ex, int status, String xml) throws IOException {
        exactHeader(ex, "Content-Type", "application/xml");
        send(ex, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes("UTF-8"));
    }

    /** The SDK looks the completion's header up as "Content-Type"; the JDK server's own set() sends "Content-type". */
    @SuppressWarnings("unchecked")
    private static void exactHeader(HttpExchange ex, String name, String value) throws IOException {
        try {
            Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
            java.lang.reflect.Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Object unsafe = theUnsafe.get(null);
            long offset = (Long) unsafeClass.getMethod("objectFieldOffset", java.lang.reflect.Field.class)
                    .invoke(unsafe, com.sun.net.httpserver.Headers.class.getDeclaredField("map"));
            ((Map<String, java.util.List<String>>) unsafeClass.getMethod("getObject", Object.class, long.class)
                    .invoke(unsafe, ex.getResponseHeaders(), offset)).put(name, java.util.Collections.singletonList(value));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.getResponseHeaders().set("x-oss-request-id", Long.toHexString(System.nanoTime()));
        if (body == null || body.length == 0 || ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static String httpDate(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f.format(new java.util.Date(millis));
    }

    private static String isoDate(long millis) {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f.format(new java.util.Date(millis));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
