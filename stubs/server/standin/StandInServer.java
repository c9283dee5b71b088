// Stand-in for the app's server (www.stations-host.example), which cannot be reached here: a small
// HTTPS server (the JDK's) on this machine, behind a tunnel on standin.port that the JVM's
// https.proxyHost/https.proxyPort setting points at. Its certificate for that host is the one in
// javax.net.ssl.trustStore (stubs/server/standin.p12), which the JVM trusts. It answers every path
// that InternetAdapter calls in the format InternetAdapter.elaborateData parses, from the data
// files in stubs/server/data. Comments are really stored and reports recorded
// (in memory, for the server's lifetime). Sign-in (GetRandomKey, DatiUtenteAPP) and bike unlock
// (MobileGetBike, unlockpemissionV20.php) are a plain stand-in answering from the request and users.txt.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    private static final String NS = "<string xmlns=\"http://stations-host.example/x\">";
    private static HttpsServer server;

    private final Path data;
    private final Map<String, String> keys = new HashMap<>();
    private final List<String[]> comments = new ArrayList<>(); // station, author, text, date, authorId, id
    private final List<String> reports = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private StandInServer(Path data) throws IOException {
        this.data = data;
        for (String line : lines("comments.txt")) comments.add(line.split("\\|", -1));
    }

    /** Starts the server and its tunnel once, on standin.port, serving standin.data; a running one is kept. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        int port = Integer.parseInt(System.getProperty("standin.port", "18080"));
        StandInServer handler = new StandInServer(Paths.get(System.getProperty("standin.data", "stubs/server/data")));
        ServerSocket tunnel;
        try {
            tunnel = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        } catch (BindException alreadyRunning) {
            return;
        }
        // Unlike the real host, which the app reaches by its name, this listener is on loopback at
        // a port the OS picks, so the app's requests only get here through the CONNECT tunnel on
        // standin.port.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 500, "!" + e);
            }
        });
        ExecutorService threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.start();
        InetSocketAddress target = server.getAddress();
        threads.execute(() -> {
            while (true) {
                try {
                    Socket client = tunnel.accept();
                    threads.execute(() -> connect(client, target, threads));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    /** Answers the JVM's CONNECT and then joins the client to the HTTPS server, both ways. */
    private static void connect(Socket client, InetSocketAddress target, ExecutorService threads) {
        try (client; Socket upstream = new Socket(target.getAddress(), target.getPort())) {
            InputStream in = client.getInputStream();
            for (int last4 = 0, b; last4 != 0x0D0A0D0A && (b = in.read()) != -1; ) last4 = last4 << 8 | b;
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            threads.execute(() -> {
                try {
                    in.transferTo(upstream.getOutputStream());
                    upstream.shutdownOutput();
                } catch (IOException closed) {
                    // the other direction closes both
                }
            });
            upstream.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException closed) {
            // the client or the server went away
        }
    }

    /** The key and certificate of www.stations-host.example, from the trust store the JVM is given. */
    private static SSLContext sslContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            managers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(managers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.indexOf("/tobikestation/") + "/tobikestation/".length());
        Map<String, String> p = params(exchange.getRequestURI().getRawQuery());
        p.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        switch (name) {
            case "ElencoComuniPerPortaleJSON.php":
                reply(exchange, 200, NS + "\"" + String.join("|", lines("cities.txt")) + "\"</string>");
                break;
            case "ElencoStazioniPerComuneJSON.php":
                stations(exchange, p.get("CodiceComune"));
                break;
            case "GetRandomKey":
                String key = Long.toHexString(random.nextLong());
                synchronized (keys) { keys.put(p.get("strUserName"), key); }
                reply(exchange, 200, NS + key + "</string>");
                break;
            case "DatiUtenteAPP":
                String[] user = signedUser(p.get("username"), p.get("strCipherText"));
                reply(exchange, 200, NS + (user == null ? "Wrong username or password" : user[2]) + "</string>");
                break;
            case "MobileGetBike":
                reply(exchange, 200, "<int xmlns=\"http://stations-host.example/x\">"
                        + unlockCode(p) + "</int>");
                break;
            case "unlockpemissionV20.php":
                reply(exchange, 200, "<data>" + (user(p.get("username")) != null ? "OK!"
                        : "The unlock is allowed to registered users only") + "</data>");
                break;
            case "tobikecommentsV20.php":
                reply(exchange, 200, "<data>" + comments(p.get("station_id")) + "</data>");
                break;
            case "tobikeinsertcommentV20.php":
                synchronized (comments) {
                    comments.add(new String[]{p.get("station_id"), p.get("author"), p.get("text"),
                            new SimpleDateFormat("dd-MM-yyyy HH.mm.ss").format(new Date()),
                            p.get("cell_id"), String.valueOf(comments.size() + 1)});
                }
                reply(exchange, 200, "<data>Comment sent, thank you</data>");
                break;
            case "tobikereportcommentV20.php":
                report(exchange, p);
                break;
            default:
                Path file = data.resolve(name).normalize();
                if (name.contains("..") || !Files.isRegularFile(file)) reply(exchange, 404, "Not found");
                else reply(exchange, 200, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        }
    }

    private void stations(HttpExchange exchange, String cityId) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String line : lines("stations.txt")) {
            int cut = line.indexOf(';');
            if (line.substring(0, cut).equals(cityId)) rows.add(line.substring(cut + 1));
        }
        if (rows.isEmpty()) reply(exchange, 500, "Unknown city " + cityId);
        else reply(exchange, 200, NS + "\"" + String.join("|", rows) + "\"</string>");
    }

    /** 1 unlocked, -1 wrong key or user, -2 no bike at that position of that station. */
    private int unlockCode(Map<String, String> p) throws IOException {
        if (signedUser(p.get("strUserName"), p.get("strCipherText")) == null) return -1;
        for (String line : lines("stations.txt")) {
            String[] f = line.split(";");
            int slot = Integer.parseInt(p.get("strColonnina")) - 1;
            if (f[1].equals(p.get("strIdstazione")) && slot >= 0 && slot < f[7].length() && f[7].charAt(slot) == '4')
                return 1;
        }
        return -2;
    }

    private String comments(String stationId) {
        StringBuilder out = new StringBuilder();
        synchronized (comments) {
            for (int i = comments.size() - 1; i >= 0; i--) {
                String[] c = comments.get(i);
                if (!c[0].equals(stationId)) continue;
                if (out.length() > 0) out.append(';');
                out.append(c[1]).append('|').append(c[2]).append('|').append(c[3]).append('|')
                        .append(c[4]).append('|').append(c[5]);
            }
        }
        return out.toString();
    }

    private void report(HttpExchange exchange, Map<String, String> p) throws IOException {
        synchronized (comments) {
            for (String[] c : comments) {
                if (c[5].equals(p.get("comment_id"))) {
                    reports.add(p.get("comment_id") + "|" + p.get("id_segnalatore") + "|" + p.get("id_segnalato"));
                    reply(exchange, 200, "<data>Comment reported, thank you</data>");
                    return;
                }
            }
        }
        reply(exchange, 200, "!Unknown comment " + p.get("comment_id"));
    }

    private String[] user(String name) throws IOException {
        for (String line : lines("users.txt")) {
            String[] u = line.split("\\|");
            if (u[0].equals(name)) return u;
        }
        return null;
    }

    /** The user whose password, under the last key given to that user, makes cipherText. */
    private String[] signedUser(String name, String cipherText) throws IOException {
        String[] u = user(name);
        String key;
        synchronized (keys) { key = keys.get(name); }
        if (u == null || key == null || cipherText == null) return null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(u[1].getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString().equals(cipherText) ? u : null;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private List<String> lines(String file) throws IOException {
        List<String> out = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8))
            if (!line.isEmpty() && !line.startsWith("#")) out.add(line);
        return out;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null || query.isEmpty()) return out;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
