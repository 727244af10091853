/*
 * Stand-in for a "Betamax clone" VoIP website, on loopback only: the SMS page
 * /myaccount/sendsms.php and the balance pages /clx/index.php?part=plogin / part=menu that
 * BetamaxSMS requests, over http and over https. Accounts come from a data file, one a line:
 * "username;password;balance". Each SMS part that is sent costs PRICE and is printed.
 *
 * Usage: java site.BetamaxSite ACCOUNTS HTTP_PORT HTTPS_PORT KEYSTORE
 * The PKCS12 KEYSTORE (password "betamax", for www.betamax.test) is made with keytool if missing.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BetamaxSite {
    public static final double PRICE = 0.07;
    /**
     * Each answer waits this long, as over a phone's network. MicroEmulator shows a Form through
     * its event queue but an Alert at once, so an instant answer's alert could come before the
     * "Sending SMS" form and be hidden by it.
     */
    private static final long ROUND_TRIP_MILLIS = 200;
    public static final String STORE_PASSWORD = "betamax";
    /** Every SMS part delivered, as "from -> to: text". */
    public final List<String> delivered = new CopyOnWriteArrayList<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public BetamaxSite(String accountsFile) throws IOException {
        for (String line : Files.readAllLines(Paths.get(accountsFile), StandardCharsets.UTF_8)) {
            String[] account = line.split(";");
            if (account.length == 3) {
                passwords.put(account[0], account[1]);
                balances.put(account[0], Double.valueOf(account[2]));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        BetamaxSite site = new BetamaxSite(args[0]);
        System.out.println("http on port " + site.listenHttp(Integer.parseInt(args[1]))
                + ", https on port " + site.listenHttps(Integer.parseInt(args[2]), args[3]));
    }

    public int listenHttp(int port) throws IOException {
        return listen(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    public int listenHttps(int port, String keystore) throws Exception {
        if (!new File(keystore).exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-storetype", "PKCS12", "-keystore", keystore, "-storepass", STORE_PASSWORD,
                    "-alias", "site", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=www.betamax.test",
                    "-ext", "SAN=dns:www.betamax.test").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return listen(server);
    }

    private int listen(HttpServer server) {
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized double balance(String user) {
        return balances.get(user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Thread.sleep(ROUND_TRIP_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String page;
        if (path.equals("/myaccount/sendsms.php")) {
            page = sendSms(query);
        } else if (path.equals("/clx/index.php") && "plogin".equals(query.get("part"))) {
            page = login(rot(query.get("username")), rot(query.get("password")), exchange);
        } else if (path.equals("/clx/index.php") && "menu".equals(query.get("part"))) {
            page = menu(exchange.getRequestHeaders().getFirst("Cookie"));
        } else {
            page = "<html><body>Not found</body></html>";
        }
        byte[] body = page.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private boolean rightAccount(String user, String password) {
        return user != null && password != null && password.equals(passwords.get(user));
    }

    private synchronized String sendSms(Map<String, String> query) {
        String user = query.get("username");
        String to = query.get("to");
        String text = query.get("text");
        if (!rightAccount(user, query.get("password"))) {
            return result("failure", "Wrong username or password");
        }
        if (to == null || to.isEmpty() || text == null || text.isEmpty()) {
            return result("failure", "No number or no text given");
        }
        balances.put(user, balances.get(user) - PRICE);
        String sms = query.get("from") + " -> " + to + ": " + text;
        delivered.add(sms);
        System.out.println("SMS delivered: " + sms);
        return result("success", "Message sent");
    }

    private static String result(String resultString, String description) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmsResponse><resultstring>" + resultString
                + "</resultstring><description>" + description + "</description></SmsResponse>";
    }

    private String login(String user, String password, HttpExchange exchange) {
        if (!rightAccount(user, password)) {
            return "<html><body>Wrong username or password</body></html>";
        }
        String session = Long.toHexString(random.nextLong());
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
        return "<html><head><meta http-equiv=\"refresh\" content=\"0;url=index.php?part=menu\"></head></html>";
    }

    private String menu(String cookies) {
        String user = null;
        for (String cookie : (cookies == null ? "" : cookies).split(";")) {
            if (cookie.trim().startsWith("PHPSESSID=")) {
                user = sessions.get(cookie.trim().substring("PHPSESSID=".length()));
            }
        }
        if (user == null) {
            return "<html><body>Please log in</body></html>";
        }
        return "<html><body><p>Your balance: <span id=\"balanceid\">EUR "
                + String.format(Locale.ROOT, "%.2f", balance(user))
                + "</span></p>\n<p><a href=\"index.php?part=logoff\">Log off</a></p></body></html>";
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    /** The login page's encoding of the credentials: rot13 on letters, rot5 on digits. */
    private static String rot(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= '0' && c <= '9') {
                c = (char) ('0' + (c - '0' + 5) % 10);
            } else if (c >= 'A' && c <= 'Z') {
                c = (char) ('A' + (c - 'A' + 13) % 26);
            } else if (c >= 'a' && c <= 'z') {
                c = (char) ('a' + (c - 'a' + 13) % 26);
            }
            b.append(c);
        }
        return b.toString();
    }
}
