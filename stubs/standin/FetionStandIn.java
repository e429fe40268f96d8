/*
 * Stand-in for the service's servers, which cannot be reached from here: the HTTPS system-config,
 * sign-in and HTTP-tunnel services and the SIP-C server, on 127.0.0.1 ports. Users come from a
 * small file; buddies, presence and signatures are kept in memory. It is a test peer for the
 * client, not a copy of the real service.
 *
 * Start: java -cp target/classes standin.FetionStandIn [usersFile [httpsPort [sipPort]]]
 */
package standin;

import app.net.sip.socket.SipMessage;
import app.net.sip.socket.SipResponse;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FetionStandIn {

    static final String DOMAIN = "fetion.com.cn";
    private static final String HOST = "127.0.0.1";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static KeyStore keyStore;

    /** One account of the users file. */
    public static class User {
        final String mobile, number, password, nickname;
        volatile String impresa = "", presence = "400";
        /**
         * Buddy lists live only in this process and are rebuilt from the users file at each start,
         * whereas the real service keeps them on its side between sessions.
         */
        final Set<String> buddies = new LinkedHashSet<String>();
        final Set<String> mobileBuddies = new LinkedHashSet<String>();

        User(String mobile, String number, String password, String nickname) {
            this.mobile = mobile;
            this.number = number;
            this.password = password;
            this.nickname = nickname;
        }

        public String uri() {
            return "sip:" + number + "@" + DOMAIN + ";p=" + (Math.abs(number.hashCode()) % 10000);
        }

        public String getImpresa() {
            return impresa;
        }

        public String getPresence() {
            return presence;
        }

        /** The user's buddies, sip uris of users and tel: uris of mobiles. */
        public synchronized List<String> getBuddies() {
            List<String> all = new ArrayList<String>(buddies);
            all.addAll(mobileBuddies);
            return all;
        }
    }

    /** A client's session: a TCP connection, or the HTTP tunnel (out is null). */
    private class Session {
        final OutputStream out;
        User user;
        String nonce;
        boolean loggedIn;

        Session(OutputStream out) {
            this.out = out;
        }

        void push(SipMessage message) {
            // A tunnel session has no stream, so whatever is pushed to it (messages, buddy
            // requests or a deregistration) is dropped here; the real HTTP tunnel hands such
            // server messages to the client in the replies to its polls.
            if (out == null) {
                return;
            }
            try {
                synchronized (out) {
                    out.write(message.toString().getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (IOException e) {
                log("push to " + user.number + " failed: " + e);
            }
        }
    }

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Session> online = new ConcurrentHashMap<String, Session>();
    private final Map<String, Session> tunnels = new ConcurrentHashMap<String, Session>();
    /** The ssic cookie the last sign-in of each account handed out. */
    private final Map<String, String> ssics = new ConcurrentHashMap<String, String>();
    private final AtomicInteger pushId = new AtomicInteger(10000);
    private final int httpsPort, sipPort;
    private HttpsServer https;
    private ServerSocket sip;

    public FetionStandIn(File usersFile, int httpsPort, int sipPort) throws IOException {
        this.httpsPort = httpsPort;
        this.sipPort = sipPort;
        Map<String, String[]> buddyNumbers = new LinkedHashMap<String, String[]>();
        for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            users.put(f[1], new User(f[0], f[1], f[2], f[3]));
            if (f.length > 4) {
                buddyNumbers.put(f[1], f[4].split(","));
            }
        }
        for (Map.Entry<String, String[]> e : buddyNumbers.entrySet()) {
            for (String number : e.getValue()) {
                users.get(e.getKey()).buddies.add(users.get(number).uri());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "stubs/users.txt");
        int httpsPort = args.length > 1 ? Integer.parseInt(args[1]) : 18443;
        int sipPort = args.length > 2 ? Integer.parseInt(args[2]) : 18080;
        new FetionStandIn(file, httpsPort, sipPort).start();
    }

    public User getUser(String number) {
        return users.get(number);
    }

    /** True while the account has a logged-in session, over TCP or the tunnel. */
    public boolean isOnline(String number) {
        Session s = online.get(number);
        return (s != null && s.loggedIn) || (tunnels.containsKey(number) && tunnels.get(number).loggedIn);
    }

    public synchronized void start() throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(selfSigned(), "standin".toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/nav/getsystemconfig.aspx", ex -> reply(ex, systemConfig(), null));
        https.createContext("/ssiportal/SSIAppSignIn.aspx", this::signIn);
        https.createContext("/ht/sd.aspx", this::tunnel);
        https.start();
        sip = new ServerSocket();
        sip.setReuseAddress(true);
        sip.bind(new InetSocketAddress(InetAddress.getByName(HOST), sipPort));
        Thread accept = new Thread(() -> {
            while (!sip.isClosed()) {
                try {
                    Socket socket = sip.accept();
                    new Thread(() -> serve(socket), "standin-sipc").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "standin-accept");
        accept.start();
        log("listening: https " + HOST + ":" + httpsPort + ", sip-c " + HOST + ":" + sipPort + ", users " + users.keySet());
    }

    public synchronized void stop() throws IOException {
        https.stop(0);
        sip.close();
        online.clear();
        tunnels.clear();
    }

    // ---------------------------------------------------------------- HTTPS

    /**
     * A self-signed key pair for 127.0.0.1, made once per JVM with the JDK's keytool into
     * standin.p12 in the working directory: clients trust it as their trust store.
     */
    private static synchronized KeyStore selfSigned() throws Exception {
        if (keyStore == null) {
            File file = new File("standin.p12");
            file.delete();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=FetionStandIn",
                    "-ext", "SAN=ip:" + HOST,
                    "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, "standin".toCharArray());
            }
        }
        return keyStore;
    }

    private String systemConfig() {
        String base = "https://" + HOST + ":" + httpsPort;
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><config><servers version=\"1\">"
                + "<ssi-app-sign-in>" + base + "/ssiportal/SSIAppSignIn.aspx</ssi-app-sign-in>"
                + "<sipc-proxy>" + HOST + ":" + sipPort + "</sipc-proxy>"
                + "<http-tunnel>" + base + "/ht/sd.aspx</http-tunnel></servers></config>";
    }

    private void signIn(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body(ex).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        User user = find(form.get("mobileno"));
        if (user == null || !user.password.equals(form.get("pwd"))) {
            log("sign-in refused for " + form.get("mobileno"));
            reply(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?><results status-code=\"401\"/>", null);
            return;
        }
        log("sign-in " + user.number);
        String ssic = hex(16);
        ssics.put(user.number, ssic);
        reply(ex, "<?xml version=\"1.0\" encoding=\"utf-8\"?><results status-code=\"200\"><user uri=\"" + user.uri()
                + "\" mobile-no=\"" + user.mobile + "\" user-status=\"101\"/></results>", "ssic=" + ssic + "; Path=/");
    }

    private void tunnel(HttpExchange ex) throws IOException {
        SipMessage request = SipMessage.parse(body(ex));
        String from = request == null ? null : request.getHeader("F");
        Session session = from == null ? new Session(null) : tunnels.computeIfAbsent(from, k -> new Session(null));
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        boolean signedIn = from != null && ssics.containsKey(from) && cookie.contains("ssic=" + ssics.get(from));
        SipMessage response = signedIn ? handle(session, request) : request == null ? null : response(request, 401, "Unauthoried", null);
        reply(ex, response == null ? "" : response.toString(), null);
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(buf);
        return buf.toString("UTF-8");
    }

    private static void reply(HttpExchange ex, String text, String cookie) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
        if (cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", cookie);
        }
        ex.sendResponseHeaders(200, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    // ---------------------------------------------------------------- SIP-C over TCP

    private void serve(Socket socket) {
        Session session = null;
        try (Socket s = socket) {
            session = new Session(s.getOutputStream());
            InputStream in = s.getInputStream();
            String text;
            while ((text = readMessage(in)) != null) {
                SipMessage request = SipMessage.parse(text);
                SipMessage response = handle(session, request);
                if (response != null) {
                    session.push(response);
                }
                if ("0".equals(request.getHeader("X"))) {
                    break;
                }
            }
        } catch (IOException e) {
            log("connection closed: " + e.getMessage());
        } finally {
            if (session != null && session.user != null) {
                online.remove(session.user.number, session);
            }
        }
    }

    /** Reads a header up to the blank line, then L bytes of body; null at end of stream. */
    static String readMessage(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c, matched = 0;
        while (matched < 4) {
            c = in.read();
            if (c == -1) {
                return null;
            }
            head.write(c);
            matched = (c == (matched % 2 == 0 ? '\r' : '\n')) ? matched + 1 : (c == '\r' ? 1 : 0);
        }
        String header = head.toString("UTF-8");
        Matcher m = Pattern.compile("(?m)^L: *([0-9]+)").matcher(header);
        byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
        int read = 0;
        while (read < body.length) {
            int n = in.read(body, read, body.length - read);
            if (n == -1) {
                return null;
            }
            read += n;
        }
        return header + new String(body, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- requests

    private SipMessage handle(Session session, SipMessage request) {
        if (request == null || request.getFirstLine() == null) {
            return null;
        }
        String method = request.getFirstLine().split(" ")[0];
        if (session.user == null || !session.loggedIn) {
            session.user = users.get(request.getHeader("F"));
        }
        if ("R".equals(method)) {
            return register(session, request);
        }
        if (!session.loggedIn) {
            return response(request, 401, "Unauthoried", null);
        }
        User me = session.user;
        String n = request.getHeader("N");
        String body = request.getBody() == null ? "" : request.getBody();
        if ("M".equals(method)) {
            if ("SendCatSMS".equals(n)) {
                if (!me.uri().equals(request.getHeader("T"))) {
                    return response(request, 403, "Forbidden", null);
                }
                log("sms " + me.number + " -> " + request.getHeader("T"));
            } else if ("SendSMS".equals(n)) {
                User to = find(request.getHeader("T"));
                if (to == null && !String.valueOf(request.getHeader("T")).matches("tel:[0-9]+")) {
                    return response(request, 404, "Not Found", null);
                }
                // A message to a user who is offline or only on the tunnel, or to a tel: number,
                // is only logged and dropped here; the real service delivers such messages to the
                // recipient's mobile as SMS instead.
                Session target = to == null ? null : online.get(to.number);
                if (target != null) {
                    SipMessage msg = push("M " + to.uri(), "M", null, request.getBody());
                    msg.addHeader("F", me.uri());
                    target.push(msg);
                }
                log("sms " + me.number + " -> " + request.getHeader("T") + (target == null ? " (not online)" : ""));
            }
            return response(request, 280, "Send SMS OK", null);
        }
        if (!"S".equals(method)) {
            return response(request, 501, "Not Implemented", null);
        }
        // Only the requests below are answered, and any other S request gets 501, while the real
        // service answers many more.
        switch (n == null ? "" : n) {
        case "GetPersonalInfo":
            return response(request, 200, "OK", "<results><personal" + personal(me) + "/></results>");
        case "GetContactList":
            return response(request, 200, "OK", contactList(me));
        case "GetContactsInfo":
            SipMessage info = response(request, 200, "OK", contactsInfo(attributes(body, "uri")));
            info.addHeader("N", "contact");
            return info;
        case "AddMobileBuddy":
            return addMobileBuddy(request, me, first(body, "uri"));
        case "AddBuddy":
            return addBuddy(request, me, first(body, "uri"), first(body, "desc"));
        case "HandleContactRequest":
            return handleContactRequest(request, me, first(body, "uri"), "1".equals(first(body, "result")));
        case "DeleteBuddy":
        case "DeleteMobileBuddy":
            return deleteBuddy(request, me, first(body, "uri"));
        case "SetPresence":
            // Presence and impresa are only stored and show up in later contact-info replies; no
            // notice goes to the user's buddies, unlike the real service, which tells online
            // buddies of such changes.
            me.presence = first(body, "value");
            return response(request, 200, "OK", null);
        case "SetPersonalInfo":
            me.impresa = first(body, "impresa");
            return response(request, 200, "OK", null);
        default:
            return response(request, 501, "Not Implemented", null);
        }
    }

    private SipMessage register(Session session, SipMessage request) {
        User user = session.user;
        if ("0".equals(request.getHeader("X"))) {
            if (user != null && session.loggedIn) {
                online.remove(user.number, session);
                tunnels.remove(user.number, session);
                log("session ended: " + user.number);
            }
            session.loggedIn = false;
            return response(request, 200, "OK", null);
        }
        String auth = request.getHeader("A");
        if (auth == null) {
            if (session.loggedIn) {
                log("keep-alive: " + user.number);
                return response(request, 200, "OK", null);
            }
            session.nonce = hex(16).toUpperCase();
            SipMessage challenge = response(request, 401, "Unauthoried", null);
            challenge.addHeader("W", "Digest algorithm=\"SHA1-sess\",nonce=\"" + session.nonce + "\"");
            return challenge;
        }
        String nonce = session.nonce;
        session.nonce = null;
        Matcher m = Pattern.compile("response=\"([^\"]*)\",cnonce=\"([^\"]*)\"").matcher(auth);
        if (user == null || nonce == null || !m.find() || !m.group(1).equals(digest(user, nonce, m.group(2)))) {
            log("login refused for " + request.getHeader("F"));
            return response(request, 403, "Forbidden", null);
        }
        Session before = online.get(user.number);
        if (before != null && before != session) {
            SipMessage kick = push("BN " + user.uri(), "BN", "registration", "<events><event type=\"deregistered\"/></events>");
            before.push(kick);
            before.loggedIn = false;
        }
        session.loggedIn = true;
        if (session.out != null) {
            online.put(user.number, session);
        }
        log("logged in: " + user.number + (session.out == null ? " (http tunnel)" : ""));
        return response(request, 200, "OK", null);
    }

    /** The SHA1-sess response the client computes from account, password and both nonces. */
    static String digest(User user, String nonce, String cnonce) {
        try {
            byte[] u = MessageDigest.getInstance("SHA-1").digest((user.number + ":" + DOMAIN + ":" + user.password).getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream x = new ByteArrayOutputStream();
            x.write(u);
            x.write((":" + nonce + ":" + cnonce).getBytes(StandardCharsets.UTF_8));
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            String h1 = toHex(sha1.digest(x.toByteArray()));
            String h2 = toHex(sha1.digest(("REGISTER:" + user.number).getBytes(StandardCharsets.UTF_8)));
            return toHex(sha1.digest((h1 + ":" + nonce + ":" + h2).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private SipMessage addMobileBuddy(SipMessage request, User me, String uri) {
        String mobile = uri == null ? "" : uri.substring(uri.indexOf(':') + 1);
        for (User u : users.values()) {
            if (u.mobile.equals(mobile)) {
                return response(request, 522, "No Subscription", null);
            }
        }
        synchronized (me) {
            me.mobileBuddies.add("tel:" + mobile);
        }
        return response(request, 200, "OK", "<results><contacts><mobile-buddies><mobile-buddy uri=\"tel:" + mobile
                + "\" buddy-lists=\"1\"/></mobile-buddies></contacts></results>");
    }

    private SipMessage addBuddy(SipMessage request, User me, String uri, String desc) {
        User other = find(uri);
        if (other == null || other == me) {
            return response(request, 404, "Not Found", null);
        }
        synchronized (me) {
            me.buddies.add(other.uri());
        }
        Session target = online.get(other.number);
        if (target != null) {
            target.push(push("BN " + other.uri(), "BN", "contact", "<events><event type=\"AddBuddyApplication\"><application uri=\""
                    + me.uri() + "\" desc=\"" + desc + "\" type=\"1\" time=\"" + System.currentTimeMillis() + "\"/></event></events>"));
        }
        return response(request, 200, "OK", "<results><contacts><buddies><buddy uri=\"" + other.uri()
                + "\" buddy-lists=\"1\"/></buddies></contacts></results>");
    }

    private SipMessage handleContactRequest(SipMessage request, User me, String uri, boolean agree) {
        User other = find(uri);
        if (other == null) {
            return response(request, 404, "Not Found", null);
        }
        synchronized (other) {
            if (agree) {
                other.buddies.add(me.uri());
            } else {
                other.buddies.remove(me.uri());
            }
        }
        if (agree) {
            synchronized (me) {
                me.buddies.add(other.uri());
            }
        }
        return response(request, 200, "OK", null);
    }

    private SipMessage deleteBuddy(SipMessage request, User me, String uri) {
        String removed = null;
        boolean mobile = false;
        synchronized (me) {
            User other = find(uri);
            if (other != null && me.buddies.remove(other.uri())) {
                removed = other.uri();
            } else if (uri != null && me.mobileBuddies.remove(uri)) {
                removed = uri;
                mobile = true;
            }
        }
        if (removed == null) {
            return response(request, 404, "Not Found", null);
        }
        return response(request, 200, "OK", mobile
                ? "<results><contacts><mobile-buddies><mobile-buddy uri=\"" + removed + "\"/></mobile-buddies></contacts></results>"
                : "<results><contacts><buddies><buddy uri=\"" + removed + "\"/></buddies></contacts></results>");
    }

    private synchronized String contactList(User me) {
        StringBuilder sb = new StringBuilder("<results><contacts><buddy-lists><buddy-list id=\"1\" name=\"我的好友\"/></buddy-lists><buddies>");
        synchronized (me) {
            for (String uri : me.buddies) {
                sb.append("<buddy uri=\"").append(uri).append("\" buddy-lists=\"1\"/>");
            }
            sb.append("</buddies><mobile-buddies>");
            for (String uri : me.mobileBuddies) {
                sb.append("<mobile-buddy uri=\"").append(uri).append("\" buddy-lists=\"1\"/>");
            }
        }
        return sb.append("</mobile-buddies></contacts></results>").toString();
    }

    private String contactsInfo(List<String> uris) {
        StringBuilder sb = new StringBuilder("<results><contacts>");
        for (String uri : uris) {
            User u = uri.startsWith("sip:") ? find(uri) : null;
            sb.append("<contact uri=\"").append(uri).append("\" status-code=\"").append(u == null ? "404\"/>" : "200\">");
            if (u != null) {
                sb.append("<personal").append(personal(u)).append("/></contact>");
            }
        }
        return sb.append("</contacts></results>").toString();
    }

    private static String personal(User u) {
        return " nickname=\"" + u.nickname + "\" mobile-no=\"" + u.mobile + "\" impresa=\"" + u.impresa
                + "\" presence=\"" + u.presence + "\"";
    }

    /** The user a uri names: sip:NUMBER@..., tel:MOBILE, tel:NUMBER, or a bare mobile or number. */
    private User find(String uri) {
        if (uri == null) {
            return null;
        }
        String id = uri.startsWith("sip:") ? uri.substring(4, uri.indexOf('@') < 0 ? uri.length() : uri.indexOf('@'))
                : uri.startsWith("tel:") ? uri.substring(4) : uri;
        for (User u : users.values()) {
            if (u.number.equals(id) || u.mobile.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private static SipMessage response(SipMessage request, int code, String reason, String body) {
        SipMessage r = new SipResponse(code, reason);
        r.addHeader("I", request.getHeader("I"));
        r.addHeader("Q", request.getHeader("Q"));
        if (request.getHeader("T") != null) {
            r.addHeader("T", request.getHeader("T"));
        }
        r.setBody(body);
        return r;
    }

    private SipMessage push(String firstLine, String method, String event, String body) {
        SipMessage m = new SipMessage(firstLine + " SIP-C/2.0");
        m.addHeader("I", "" + pushId.incrementAndGet());
        m.addHeader("Q", "1 " + method);
        if (event != null) {
            m.addHeader("N", event);
        }
        m.setBody(body);
        return m;
    }

    private static String first(String xml, String attribute) {
        List<String> all = attributes(xml, attribute);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<String> attributes(String xml, String attribute) {
        List<String> values = new ArrayList<String>();
        Matcher m = Pattern.compile("\\s" + attribute + "=\"([^\"]*)\"").matcher(xml);
        while (m.find()) {
            values.add(m.group(1));
        }
        return values;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static void log(String text) {
        System.out.println("[stand-in] " + text);
    }
}
