/*
 * Stand-in for the app's backend (a plain local server for runs and tests), not the real backend.
 * It listens on the loopback address at 443 (HTTPS, TLS 1.2) and 80 (HTTP); the JVM option
 * -Djdk.net.hosts.file=stubs/server/hosts points the app's host names there, and
 * -Djavax.net.ssl.trustStore=<dir>/trust.jks trusts the certificate it makes for those names.
 */
package server.valet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import server.valet.Store.Car;
import server.valet.Store.Location;

/**
 * Start with {@link #ensureStarted()} (once per JVM, also when several class loaders, such as
 * Robolectric's sandboxes, load this class) or {@link #main}; {@link #stop()} ends it. Data comes
 * from stubs/server/location.json (or -Dvalet.server.data); ports can be moved with
 * -Dvalet.server.httpPort / -Dvalet.server.httpsPort for a run without root.
 */
public final class StubServer {
    private static final String RUNNING = "valet.server.running";
    private static final String CARD_APPROVED = "valet.server.cardApproved";
    private static final String OUTAGE = "valet.server.outage";
    private static final String OUTAGE_TITLE = "valet.server.outageTitle";
    private static final String OUTAGE_MESSAGE = "valet.server.outageMessage";
    private static final String PASSWORD = "changeit";

    private static StubServer instance;

    private final Store store;
    private final Soap soap;
    private final Rest rest;
    private final ExecutorService pool;
    private final HttpServer http;
    private final HttpsServer https;

    /**
     * Starts the server unless this JVM already runs one. The state is that of one server for
     * the whole JVM; it is not reset between tests.
     */
    public static synchronized void ensureStarted() {
        if (instance != null || System.getProperty(RUNNING) != null) {
            return;
        }
        try {
            instance = new StubServer();
            System.setProperty(RUNNING, "true");
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start: " + e, e);
        }
    }

    /** Stops the server started by this class (in this class loader). */
    public static synchronized void stop() {
        if (instance != null) {
            instance.http.stop(0);
            instance.https.stop(0);
            instance.pool.shutdownNow();
            instance = null;
            System.clearProperty(RUNNING);
        }
    }

    /**
     * Card transactions (MakeCreditCardTransaction*, MakeAuthorizeSwipeTransaction,
     * CommitCreditCardTransactionPreAuth) answer declined (2035) unless a test sets this. Kept in
     * a system property so that every class loader's copy of this class sees the same value.
     */
    public static void setCardTransactionsApproved(boolean approved) {
        System.setProperty(CARD_APPROVED, String.valueOf(approved));
    }

    static boolean cardTransactionsApproved() {
        return Boolean.getBoolean(CARD_APPROVED);
    }

    /**
     * An outage of the backend until {@link #endOutage()}: every host but the status host answers
     * HTTP 503, and the status host's GetActiveMessage gives this notice (none when the message
     * is null). Kept in system properties, like the card setting.
     */
    public static void startOutage(String title, String message) {
        System.setProperty(OUTAGE, "true");
        if (message != null) {
            System.setProperty(OUTAGE_TITLE, title);
            System.setProperty(OUTAGE_MESSAGE, message);
        }
    }

    public static void endOutage() {
        System.clearProperty(OUTAGE);
        System.clearProperty(OUTAGE_TITLE);
        System.clearProperty(OUTAGE_MESSAGE);
    }

    private static boolean outage() {
        return Boolean.getBoolean(OUTAGE);
    }

    private static String outageTitle() {
        return System.getProperty(OUTAGE_TITLE);
    }

    private static String outageMessage() {
        return System.getProperty(OUTAGE_MESSAGE);
    }

    /** Runs the server on its own until the process is stopped. */
    public static void main(String[] args) {
        ensureStarted();
        System.out.println("Stand-in server: http port " + instance.http.getAddress().getPort()
                + ", https port " + instance.https.getAddress().getPort() + ", trust store "
                + System.getProperty("javax.net.ssl.trustStore"));
    }

    private StubServer() throws Exception {
        File data = find(System.getProperty("valet.server.data"), "stubs/server/location.json");
        File hosts = find(System.getProperty("jdk.net.hosts.file"), "stubs/server/hosts");
        store = new Store(data);
        soap = new Soap(store);
        rest = new Rest(store);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        // -Dvalet.server.address: another loopback address (with a hosts file naming it), so that
        // two runs on one machine don't contend for the ports
        String address = System.getProperty("valet.server.address");
        InetAddress loopback = address == null || address.isEmpty()
                ? InetAddress.getLoopbackAddress() : InetAddress.getByName(address);
        http = HttpServer.create(new InetSocketAddress(loopback, Integer.getInteger("valet.server.httpPort", 80)), 50);
        https = HttpsServer.create(new InetSocketAddress(loopback, Integer.getInteger("valet.server.httpsPort", 443)), 50);
        SSLContext tls = tls(hostNames(hosts));
        https.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = new SSLParameters();
                p.setProtocols(new String[]{"TLSv1.2"});
                params.setSSLParameters(p);
            }
        });
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(pool);
            server.start();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Files and TLS

    /** The given path, or the default one under the working directory or a folder above the classes. */
    private static File find(String given, String relative) throws IOException {
        if (given != null) {
            return new File(given);
        }
        List<File> roots = new ArrayList<>();
        roots.add(new File(System.getProperty("user.dir")));
        try {
            roots.add(new File(StubServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: the working directory only
        }
        for (File root : roots) {
            for (File dir = root.getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
                File f = new File(dir, relative);
                if (f.isFile()) {
                    return f;
                }
            }
        }
        throw new IOException(relative + " not found");
    }

    /** The names of the hosts file (all but localhost), for the certificate. */
    private static List<String> hostNames(File hosts) throws IOException {
        List<String> names = new ArrayList<>();
        for (String line : Files.readAllLines(hosts.toPath())) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < parts.length; i++) {
                if (!parts[i].equals("localhost") && !names.contains(parts[i])) {
                    names.add(parts[i]);
                }
            }
        }
        return names;
    }

    /**
     * The server's TLS context. Its key (server.p12), its certificate (server.cer, PEM, e.g. for
     * curl --cacert) and the trust store the clients use (javax.net.ssl.trustStore, by default
     * target/valet-server/trust.jks) are made with the JDK's keytool when the trust store is
     * missing.
     */
    private static SSLContext tls(List<String> names) throws Exception {
        String trustPath = System.getProperty("javax.net.ssl.trustStore");
        if (trustPath == null) {
            trustPath = new File(System.getProperty("user.dir"), "target/valet-server/trust.jks").getPath();
            System.setProperty("javax.net.ssl.trustStore", trustPath);
        }
        File trust = new File(trustPath).getAbsoluteFile();
        File key = new File(trust.getParentFile(), "server.p12");
        if (!trust.isFile() || !key.isFile()) {
            trust.getParentFile().mkdirs();
            key.delete();
            trust.delete();
            File cert = new File(trust.getParentFile(), "server.cer");
            StringBuilder san = new StringBuilder("SAN=dns:localhost");
            for (String name : names) {
                san.append(",dns:").append(name);
            }
            keytool("-genkeypair", "-keystore", key.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-alias", "valet", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in backend", "-ext", san.toString());
            keytool("-exportcert", "-rfc", "-keystore", key.getPath(), "-storepass", PASSWORD, "-alias", "valet",
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-keystore", trust.getPath(), "-storetype", "JKS",
                    "-storepass", PASSWORD, "-alias", "valet", "-file", cert.getPath());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(key.toPath())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        FollowingTls spi = new FollowingTls(kmf.getKeyManagers());
        spi.current().createSSLEngine();
        return new SSLContext(spi, null, "TLS") {
        };
    }

    /**
     * Makes each connection's TLS engine with the provider first in line at that moment: the
     * JDK's, or Conscrypt, which Robolectric puts first in its sandboxes and whose clients do not
     * complete a handshake with the JDK's engine once it leads. The engine made at start lets the
     * JDK's TLS classes initialise while the JDK's own providers lead (they fail to after).
     */
    private static final class FollowingTls extends SSLContextSpi {
        private final KeyManager[] keys;
        private SSLContext context;

        FollowingTls(KeyManager[] keys) {
            this.keys = keys;
        }

        synchronized SSLContext current() {
            try {
                Provider first = SSLContext.getInstance("TLS").getProvider();
                if (context == null || context.getProvider() != first) {
                    context = SSLContext.getInstance("TLS", first);
                    context.init(keys, null, null);
                }
                return context;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom random) {
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory() {
            return current().getSocketFactory();
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory() {
            return current().getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine() {
            return current().createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port) {
            return current().createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext() {
            return current().getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext() {
            return current().getClientSessionContext();
        }
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + out);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String lower = path.toLowerCase();
            byte[] body = readAll(ex.getRequestBody());
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
            if (outage() && !host.startsWith("status.")) {
                reply(ex, 503, "text/plain", "service unavailable");
            } else if (lower.endsWith("getactivemessage") && outage()) {
                reply(ex, 200, "application/json; charset=utf-8", rest.activeMessage(outageTitle(), outageMessage()));
            } else if (lower.endsWith(".apk") && ex.getRequestMethod().equals("GET")) {
                reply(ex, 200, "application/vnd.android.package-archive", Store.apk(path.substring(path.lastIndexOf('/') + 1)));
            } else if (lower.endsWith(".asmx") || ex.getRequestHeaders().containsKey("SOAPAction")) {
                String answer = soap.handle(new java.io.ByteArrayInputStream(body));
                reply(ex, answer.contains("<soap:Fault>") ? 500 : 200, "text/xml; charset=utf-8", answer);
            } else if (lower.contains("getcarlist")) {
                reply(ex, 200, "text/plain; charset=utf-8", feed(query(ex.getRequestURI().getRawQuery()), lower.contains("search")));
            } else if (lower.endsWith(".ashx") && ex.getRequestMethod().equals("GET")) {
                image(ex, query(ex.getRequestURI().getRawQuery()));
            } else if (lower.endsWith(".ashx")) {
                reply(ex, 200, "text/plain; charset=utf-8", upload(path, ex.getRequestHeaders().getFirst("Content-Type"), body));
            } else {
                String json = rest.handle(path, new String(body, StandardCharsets.UTF_8));
                if (json == null) {
                    reply(ex, 404, "text/plain", "not found: " + path);
                } else {
                    reply(ex, 200, "application/json; charset=utf-8", json);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String text) throws IOException {
        reply(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq).toLowerCase(), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }

    /**
     * The car-list text: a ';' header (status;date;timezone offset;goal;server UTC date;flags...)
     * and one '#' record per car. With date=null all cars still parked in the area; otherwise
     * the cars changed since that date (a checked-out car once more, with status 1).
     */
    private String feed(Map<String, String> q, boolean search) {
        synchronized (store) {
            String now = Store.now();
            Location loc = store.location(q.get("locguid"));
            if (loc == null) {
                return header("4", now, "0", "0", "");
            }
            if (loc.expired) {
                return header("5", now, "0", "0", "");
            }
            Store.Employee employee = loc.employeeByPin(q.get("pin"));
            if (employee == null) {
                return header("3", now, "0", "0", "");
            }
            // the session this token belongs to was logged out on the server (clocked out from
            // another device, all clocked out at shift end): the device is to log out
            if (employee.loggedArea == 0 && employee.token != null && employee.token.equals(q.get("token"))) {
                return header("2", now, "0", "0", "");
            }
            long area = Store.toLong(q.get("areaid"), 0);
            if (!loc.areas.containsKey(area)) {
                return header("6", now, "0", "0", "");
            }
            String date = q.get("date");
            long since = date == null || date.equals("null") || date.equals("0") ? -1 : Store.parseDate(date);
            StringBuilder cars = new StringBuilder();
            boolean changed = false;
            for (Car car : loc.cars.values()) {
                if (!inArea(loc, area, car)) {
                    continue;
                }
                boolean take;
                if (search) {
                    String text = q.getOrDefault("search", "").toLowerCase();
                    String wanted = "2".equals(q.get("searchtype")) ? "32" : "1";
                    take = car.status().equals(wanted) && (car.rec.getOrDefault("ticket", "").toLowerCase().contains(text)
                            || car.rec.getOrDefault("plate", "").toLowerCase().contains(text)
                            || car.rec.getOrDefault("phone", "").toLowerCase().contains(text));
                } else if (since < 0) {
                    take = !car.status().equals("1");
                } else {
                    take = car.modified >= since;
                }
                if (take) {
                    cars.append('#').append(car.record());
                    changed = true;
                }
            }
            String employees = since < 0 || loc.employeesChanged >= since ? "1" : "0";
            String tezCards = since >= 0 && loc.tezCardsChanged >= since ? "1" : "0";
            String configuration = since < 0 || loc.configurationChanged < since ? "0" : "1";
            String head = header(changed ? "1" : "0", now, employees, changed ? "1" : "0", configuration,
                    Store.date(loc.openShift(area).start));
            // the first full list also has the app load the reservations and pending bags there are
            // field 13: actions for the device (GetAndroidActions); 15: unread front desk messages (hotel chat);
            // 16: the TEZ card inventory was saved (GetTezCardCodeInventory)
            String[] fields = head.split(";", -1);
            fields[12] = loc.androidActions(q.get("pin"), since < 0 ? 0 : since).isEmpty() ? "0" : "1";
            fields[14] = loc.unreadDeskMessage() ? "1" : "0";
            fields[15] = tezCards;
            head = String.join(";", fields);
            String lists = ";" + (since < 0 && loc.json.has("reservations") ? 1 : 0) + ";" + (since < 0 && loc.json.has("pendingBags") ? 1 : 0);
            return head.substring(0, head.length() - 4) + lists + cars;
        }
    }

    private static boolean inArea(Location loc, long area, Car car) {
        long carArea = Store.toLong(car.rec.get("areaId"), 0);
        if (carArea == area) {
            return true;
        }
        if (loc.areas.get(area).has("KeyControlAreaList")) {
            for (com.google.gson.JsonElement a : loc.areas.get(area).getAsJsonArray("KeyControlAreaList")) {
                if (a.getAsLong() == carArea) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String header(String status, String now, String refreshEmployees, String updateStatistics,
                                 String shiftOpen) {
        return header(status, now, refreshEmployees, updateStatistics, "0", shiftOpen);
    }

    private static String header(String status, String now, String refreshEmployees, String updateStatistics,
                                 String refreshConfiguration, String shiftOpen) {
        return status + ";" + now + ";0;0;" + now + ";" + refreshEmployees + ";0;" + updateStatistics
                + ";" + refreshConfiguration + ";0;0;0;0;0;0;0;" + shiftOpen + ";0;0";
    }

    /** GetCarPhoto.ashx / GetCarBaggagePhoto.ashx?Id=: a photo the app uploaded, else (also for an expired location) 404. */
    private void image(HttpExchange ex, Map<String, String> q) throws IOException {
        byte[] bytes = null;
        synchronized (store) {
            Location loc = store.location(q.get("locguid"));
            if (loc != null && !loc.expired) {
                bytes = loc.photos.get(Store.toLong(q.get("id"), 0));
            }
        }
        if (bytes == null) {
            reply(ex, 404, "text/plain", "no such photo");
        } else {
            reply(ex, 200, "image/jpeg", bytes);
        }
    }

    /**
     * The multipart uploads (Put*.ashx): the file part fileContent and text parts. Answers the
     * result code, and for a baggage photo "code;photoId".
     */
    private String upload(String path, String contentType, byte[] body) {
        Map<String, String> fields = new HashMap<>();
        byte[] file = multipart(contentType, body, fields);
        Location loc = store.location(fields.containsKey("locGuid") ? fields.get("locGuid") : fields.get("locguid"));
        if (loc == null) {
            return "2002";
        }
        if (loc.expired) {
            return "2009";
        }
        if (path.endsWith("PutCarPhoto.ashx")) {
            return soap.addDamagePhoto(loc, fields.get("carDamageId"), file) > 0 ? "2000" : "2026";
        }
        synchronized (store) {
            long id = store.newId();
            loc.photos.put(id, file);
            return path.endsWith("PutCarBaggagePhoto.ashx") ? "2000;" + id : "2000";
        }
    }

    /** Splits a multipart/form-data body: text parts into fields, the file part's bytes returned. */
    private static byte[] multipart(String contentType, byte[] body, Map<String, String> fields) {
        byte[] file = new byte[0];
        if (contentType == null || !contentType.contains("boundary=")) {
            return file;
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, boundary, 0);
        while (pos >= 0) {
            int start = pos + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0 || start >= body.length) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
                int contentStart = headersEnd + 4;
                int contentEnd = Math.max(contentStart, next - 2);
                byte[] content = java.util.Arrays.copyOfRange(body, contentStart, contentEnd);
                String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (headers.contains("filename=")) {
                    file = content;
                } else {
                    fields.put(name, new String(content, StandardCharsets.UTF_8).trim());
                }
            }
            pos = next;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
