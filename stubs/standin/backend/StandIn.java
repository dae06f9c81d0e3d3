package standin.backend;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zentano.pcproto.PcBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import standin.oss.ObjectStore;

/**
 * Stand-in for the app's backend (not the real server): HTTPS `POST /api/<name>` with protobuf
 * bodies, the TCP push channel (PushServer) and the object store (standin.oss.ObjectStore), all on
 * this machine, answering from the state that earlier requests built (State).
 * Tests call {@link #launch()}: it starts the three servers on free ports, makes this JVM trust the
 * self-signed localhost certificate and points the app's settings (system properties) at them.
 */
public class StandIn {
    private static final String PASSWORD = "standin";
    /** Requests that may come with a stale session: they make a new one. */
    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("getvisitor", "signin", "signinbyqq",
            "signinbyweixin", "signupbyqq", "signupbyweixin", "sendcode", "compareverificationcode", "logout"));
    private static StandIn running;

    public final State state = new State();
    public final PushServer push = new PushServer(state);
    /** Objects on disk in a folder of this stand-in's own, so test runs sharing the machine keep apart. */
    private final File ossDir = new File(System.getProperty("java.io.tmpdir"), "standin-oss-" + UUID.randomUUID());
    public final ObjectStore oss = new ObjectStore(ossDir);
    public int httpsPort, tcpPort, ossPort, ossHttpsPort;
    private final Map<String, Method> handlers = new HashMap<>();
    private HttpsServer https;

    /** One stand-in per JVM, started on free ports; the app's settings point at it. */
    public static synchronized StandIn launch() throws Exception {
        if (running == null) {
            initTlsWithoutConscrypt();
            resolveLocalhostNames();
            running = new StandIn();
            running.start(0, 0, 0);
        }
        trustCertificate();
        running.pointAppHere();
        return running;
    }

    /** Marks a recharge order paid, as the payment platform's notice would: credits the coins. */
    public static void markOrderPaid(String orderId) {
        running.state.markOrderPaid(orderId);
    }

    /** The last SMS code sent to the phone (the SMS itself can't be had here). */
    public static String smsCode(String phone) {
        synchronized (running.state) {
            return running.state.smsCodes.get(phone);
        }
    }

    /** Opens a union owned by the seller, as an operator would. */
    public static long createUnion(long ownerId, String name) {
        return Unions.createUnion(ownerId, name);
    }

    public void start(int httpsPort, int tcpPort, int ossPort) throws Exception {
        for (Class<?> c : new Class<?>[]{Accounts.class, Profiles.class, Chats.class, Calls.class, Money.class, Unions.class}) {
            for (Method m : c.getDeclaredMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 1
                        && Message.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    handlers.put(m.getName(), m);
                }
            }
        }
        state.data = Data.load();
        state.push = push;
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore(), PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        https.createContext("/api/", ex -> {
            byte[] out = null;
            try {
                out = answer(ex.getRequestURI().getPath().substring(5), readAll(ex.getRequestBody()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null || out.length == 0 ? -1 : out.length);
            if (out != null && out.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
            ex.close();
        });
        https.start();
        this.httpsPort = https.getAddress().getPort();
        this.tcpPort = push.start(tcpPort);
        this.ossPort = oss.start(ossPort);
        // the folder goes with the JVM
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try (Stream<Path> files = Files.walk(ossDir.toPath())) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (java.io.IOException e) {
                // nothing was stored
            }
        }));
        this.ossHttpsPort = oss.startHttps(0, ssl);
        // the recharge activity's icon is an object in the store (a plain placeholder), at the URL form the app builds
        state.data.rechargeActivityIcon = placeholder(state.data.rechargeActivityIcon, 96, 96, 0xFF8A3D);
        // the platforms' profile photo that a WeChat or QQ sign-up takes: a plain placeholder too
        state.data.platformAvatar = placeholder(state.data.platformAvatar, 96, 96, 0xC8C8C8);
        // the invite posters too: 300:423 placeholders, big enough for the QR code the app draws at (657, 1026)
        for (int i = 0; i < state.data.shareBills.size(); i++) {
            state.data.shareBills.set(i, placeholder(state.data.shareBills.get(i), 900, 1269, i % 2 == 0 ? 0xE94F6F : 0x4F8FE9));
        }
        // a gift's animation is played from the object store
        for (int i = 0; i < state.data.gifts.size(); i++) {
            com.zentano.pcproto.PcTypes.Gift g = state.data.gifts.get(i);
            state.data.gifts.set(i, g.toBuilder().setAnimation("http://127.0.0.1:" + this.ossPort + "/" + g.getAnimation()).build());
        }
    }

    /** Puts a plain one-colour PNG in the store under the key, once; returns its URL in the form the app builds. */
    private String placeholder(String key, int width, int height, int rgb) throws java.io.IOException {
        File file = oss.file("sutang", key);
        if (!file.isFile()) {
            file.getParentFile().mkdirs();
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(new java.awt.Color(rgb));
            g.fillRect(0, 0, width, height);
            javax.imageio.ImageIO.write(img, "png", file);
        }
        return "https://sutang.localhost:" + ossHttpsPort + "/" + key;
    }

    public void stop() {
        https.stop(0);
        push.stop();
        oss.stop();
    }

    /** The settings the app reads for its hosts (CustomApplication, SplashPresenter, Constants, OSS). */
    public void pointAppHere() {
        System.setProperty("sutang.api.host", "https://localhost:" + httpsPort);
        System.setProperty("sutang.tcp.host", "127.0.0.1");
        System.setProperty("sutang.tcp.port", String.valueOf(tcpPort));
        System.setProperty("sutang.oss.endpoint", "http://127.0.0.1:" + ossPort);
        // the host of the media URLs the app builds (https://<bucket>.<host>/<key>), see resolveLocalhostNames
        System.setProperty("sutang.oss.host", "localhost:" + ossHttpsPort);
    }

    /** Parses the request, checks the session, runs the handler and sets its BaseResponse. */
    byte[] answer(String name, byte[] body) throws Exception {
        Method m = handlers.get(name);
        if (m == null) {
            return null;
        }
        Message req = (Message) m.getParameterTypes()[0].getMethod("parseFrom", byte[].class).invoke(null, (Object) body);
        Descriptors.FieldDescriptor bf = req.getDescriptorForType().findFieldByName("base_request");
        PcBase.BaseRequest base = bf == null ? PcBase.BaseRequest.getDefaultInstance() : (PcBase.BaseRequest) req.getField(bf);
        Message.Builder res;
        synchronized (state) {
            try {
                state.begin(base, OPEN.contains(name));
                res = (Message.Builder) m.invoke(null, req);
            } catch (InvocationTargetException e) {
                if (!(e.getCause() instanceof Fail)) {
                    throw e;
                }
                res = (Message.Builder) m.getReturnType().getDeclaringClass().getMethod("newBuilder").invoke(null);
                res.setField(res.getDescriptorForType().findFieldByName("base_response"),
                        PcBase.BaseResponse.newBuilder().setCodeValue(((Fail) e.getCause()).code)
                                .setMessage(String.valueOf(e.getCause().getMessage())).build());
            } catch (Fail f) {
                res = (Message.Builder) m.getReturnType().getDeclaringClass().getMethod("newBuilder").invoke(null);
                res.setField(res.getDescriptorForType().findFieldByName("base_response"),
                        PcBase.BaseResponse.newBuilder().setCodeValue(f.code).setMessage(String.valueOf(f.getMessage())).build());
            }
        }
        Descriptors.FieldDescriptor rf = res.getDescriptorForType().findFieldByName("base_response");
        if (rf != null && !res.hasField(rf)) {
            res.setField(rf, PcBase.BaseResponse.newBuilder().setCodeValue(0).setMessage("ok").build());
        }
        return res.build().toByteArray();
    }

    /**
     * Robolectric puts Conscrypt first among the providers, and its EC parameters reject curves that
     * the JDK's TLS classes set up once per JVM: let that setup run without it.
     */
    private static void initTlsWithoutConscrypt() throws Exception {
        Provider[] providers = Security.getProviders();
        Map<Integer, Provider> removed = new TreeMap<>();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getClass().getName().startsWith("org.conscrypt.")) {
                removed.put(i + 1, providers[i]);
                Security.removeProvider(providers[i].getName());
            }
        }
        try {
            SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
            ctx.init(null, null, null);
            ctx.createSSLEngine();
        } finally {
            for (Map.Entry<Integer, Provider> e : removed.entrySet()) {
                Security.insertProviderAt(e.getValue(), e.getKey());
            }
        }
    }

    /**
     * Names under .localhost resolve to this machine (RFC 6761), so the object store's bucket hosts
     * (https://<bucket>.localhost:port) load here; others as before. Needs --add-opens java.base/java.net.
     */
    private static void resolveLocalhostNames() throws Exception {
        java.lang.reflect.Field f = InetAddress.class.getDeclaredField("nameService");
        f.setAccessible(true);
        final Object system = f.get(null);
        Class<?> ns = Class.forName("java.net.InetAddress$NameService");
        f.set(null, java.lang.reflect.Proxy.newProxyInstance(ns.getClassLoader(), new Class<?>[]{ns}, (p, m, a) -> {
            if (m.getName().equals("lookupAllHostAddr") && ((String) a[0]).endsWith(".localhost")) {
                return new InetAddress[]{InetAddress.getByAddress((String) a[0], new byte[]{127, 0, 0, 1})};
            }
            m.setAccessible(true);
            try {
                return m.invoke(system, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    /** Makes this JVM trust the stand-in's certificate (HttpsURLConnection and the default context). */
    public static void trustCertificate() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(keyStore());
        SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
        ctx.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(ctx);
        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
    }

    /** The self-signed certificate for localhost and the buckets' names under it, made with the JDK's keytool when absent. */
    private static synchronized KeyStore keyStore() throws Exception {
        File file = new File(System.getProperty("java.io.tmpdir"), "standin-localhost-buckets.p12");
        if (!file.isFile()) {
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1,dns:sutang.localhost,dns:sutangtest.localhost,"
                            + "dns:example-bucket.localhost,dns:examplesound.localhost,dns:exampleofficial.localhost",
                    "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Thrown by a handler to answer with a BaseResponse code. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
