// STAND-IN for the SHIELD platform, for runs here only: the real platform is not to be had. It
// speaks the enrollment contract that ShieldClient speaks (vpn-claim, auth login and mfa, connect
// peers and activate), keeps its state in memory, and builds a real WireGuard config for each
// public key it receives (its own server key, an address it allocates, the endpoint and DNS server
// given by flags). It also serves the update manifest and the stand-in installer beside it.
// Start:  java stubs/ShieldStub.java [--port 8480] [--endpoint 127.0.0.1:51820] [--dns 127.0.0.1] [--update-version 0.2.0] [--installer stubs/installer.sh]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShieldStub {
    record Account(String password, boolean mfa, List<Map<String, String>> peers) {}

    static final Map<String, String> flags = new HashMap<>(Map.of(
        "--port", "8480", "--endpoint", "127.0.0.1:51820", "--dns", "127.0.0.1", "--update-version", "0.2.0", "--installer", "stubs/installer.sh"));
    static final String PLAIN_TOKEN = "demo-link-0000000000001", OTP_TOKEN = "demo-link-otp-0000000002";
    static final String OTP = "123456", RECOVERY = "RECOVERY-0001";
    static final Set<String> usedTokens = new HashSet<>();
    static final Map<String, Account> accounts = new LinkedHashMap<>();
    static final Map<String, String> bearers = new HashMap<>(), sessions = new HashMap<>(), mfaTokens = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static String serverKey;
    static int nextAddress = 2;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i + 1 < args.length; i += 2) flags.put(args[i], args[i + 1]);
        byte[] pub = KeyPairGenerator.getInstance("X25519").generateKeyPair().getPublic().getEncoded();
        serverKey = Base64.getEncoder().encodeToString(Arrays.copyOfRange(pub, pub.length - 32, pub.length));
        for (String user : List.of("ann", "bob")) accounts.put(user + "@example.com", new Account(user + "-password", user.equals("bob"), new ArrayList<>(List.of(
            new HashMap<>(Map.of("id", user + "-office", "name", "Office", "kind", "wireguard")),
            new HashMap<>(Map.of("id", user + "-lab", "name", "Lab", "kind", "wireguard", "activated_at", "2026-11-02", "activated_on", "old-laptop")),
            new HashMap<>(Map.of("id", user + "-legacy", "name", "Legacy IPsec", "kind", "ipsec"))))));
        int port = Integer.parseInt(flags.get("--port"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                send(ex, 500, "{\"detail\":\"" + e + "\"}");
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + port;
        System.out.println("Stand-in SHIELD platform on " + base);
        System.out.println("  app settings: -Dconnect.api=" + base + "/api/v1/bastion/ -Dconnect.authApi=" + base + "/api/auth/ -Dconnect.updates=" + base + "/updates/latest.json");
        System.out.println("  activation link:           https://activate.acme.example/c/" + PLAIN_TOKEN);
        System.out.println("  link that asks for a code: https://activate.acme.example/c/" + OTP_TOKEN + "  (code " + OTP + ")");
        System.out.println("  account without second factor: ann@example.com / ann-password");
        System.out.println("  account with second factor:    bob@example.com / bob-password  (code " + OTP + ", recovery " + RECOVERY + ")");
        System.out.println("  update offered: " + flags.get("--update-version"));
    }

    static void handle(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        System.out.println(method + " " + path);
        Matcher m;
        if ((m = Pattern.compile("/api/v1/bastion/vpn-claim/([^/]+)/").matcher(path)).matches()) {
            String token = m.group(1);
            if (!token.equals(PLAIN_TOKEN) && !token.equals(OTP_TOKEN)) { send(ex, 404, "{\"detail\":\"not found\"}"); return; }
            if (usedTokens.contains(token)) { send(ex, 410, "{\"detail\":\"used\"}"); return; }
            if (method.equals("GET")) { send(ex, 200, "{\"label\":\"Laptop of Ann (Office)\"}"); return; }
            String code = field(body, "code");
            if (token.equals(OTP_TOKEN) && code == null) { send(ex, 401, "{\"detail\":\"code required\"}"); return; }
            if (token.equals(OTP_TOKEN) && !code.equals(OTP)) { send(ex, 403, "{\"detail\":\"wrong code\"}"); return; }
            String config = config(field(body, "public_key"));
            if (config == null) { send(ex, 400, "{\"detail\":\"invalid public key\"}"); return; }
            usedTokens.add(token);
            send(ex, 201, "{\"config\":" + quote(config) + "}");
        } else if (path.equals("/api/auth/login/")) {
            String email = String.valueOf(field(body, "email"));
            Account a = accounts.get(email);
            if (a == null || !a.password().equals(field(body, "password"))) { send(ex, 401, "{\"detail\":\"refused\"}"); return; }
            if (a.mfa()) {
                String t = secret();
                mfaTokens.put(t, email);
                send(ex, 200, "{\"requires_mfa\":true,\"mfa_token\":\"" + t + "\",\"available_methods\":[\"webauthn\",\"totp\",\"recovery\"]}");
                return;
            }
            String access = secret();
            bearers.put(access, email);
            setCookie(ex, "csrftoken", secret());
            send(ex, 200, "{\"access\":\"" + access + "\",\"user\":{\"email\":\"" + email + "\"}}");
        } else if (path.equals("/api/auth/mfa/challenge/")) {
            String email = mfaTokens.get(String.valueOf(field(body, "mfa_token"))), code = field(body, "code"), how = field(body, "method");
            boolean ok = email != null && ("totp".equals(how) && OTP.equals(code) || "recovery".equals(how) && RECOVERY.equals(code));
            if (!ok) { send(ex, 400, "{\"detail\":\"code refused\"}"); return; }
            String session = secret();
            sessions.put(session, email);
            setCookie(ex, "sessionid", session);
            setCookie(ex, "csrftoken", secret());
            send(ex, 200, "{\"user\":{\"email\":\"" + email + "\"}}");
        } else if (path.startsWith("/api/v1/bastion/connect/peers/")) {
            String email = signedIn(ex, method);
            if (email == null) { send(ex, 403, "{\"detail\":\"not signed in\"}"); return; }
            List<Map<String, String>> peers = accounts.get(email).peers();
            if (path.equals("/api/v1/bastion/connect/peers/") && method.equals("GET")) {
                StringJoiner list = new StringJoiner(",", "{\"peers\":[", "]}");
                for (Map<String, String> p : peers) {
                    StringJoiner o = new StringJoiner(",", "{", "}");
                    p.forEach((k, v) -> o.add(quote(k) + ":" + quote(v)));
                    list.add(o.toString());
                }
                send(ex, 200, list.toString());
            } else if ((m = Pattern.compile("/api/v1/bastion/connect/peers/([^/]+)/activate/").matcher(path)).matches() && method.equals("POST")) {
                String id = m.group(1);
                Map<String, String> peer = peers.stream().filter(p -> p.get("id").equals(id)).findFirst().orElse(null);
                if (peer == null) { send(ex, 404, "{\"detail\":\"not found\"}"); return; }
                if (!peer.get("kind").equals("wireguard")) { send(ex, 409, "{\"detail\":\"not a wireguard access\"}"); return; }
                String config = config(field(body, "public_key"));
                if (config == null) { send(ex, 400, "{\"detail\":\"invalid public key\"}"); return; }
                peer.put("activated_at", LocalDate.now().toString());
                peer.put("activated_on", "desktop");
                send(ex, 200, "{\"config\":" + quote(config) + "}");
            } else send(ex, 404, "{\"detail\":\"not found\"}");
        } else if (path.equals("/updates/latest.json")) {
            String base = "http://127.0.0.1:" + flags.get("--port");
            send(ex, 200, "{\"version\":\"" + flags.get("--update-version") + "\",\"url\":\"" + base + "/updates/installer.sh\"}");
        } else if (path.equals("/updates/installer.sh")) {
            send(ex, 200, Files.readString(Path.of(flags.get("--installer"))));
        } else send(ex, 404, "{\"detail\":\"not found\"}");
    }

    /** The signed-in account: a Bearer token, or a session cookie with X-CSRFToken on changes. */
    static String signedIn(HttpExchange ex, String method) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) return bearers.get(auth.substring(7));
        String cookies = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        String email = sessions.get(cookie(cookies, "sessionid"));
        if (email != null && !method.equals("GET") && !Objects.equals(cookie(cookies, "csrftoken"), ex.getRequestHeaders().getFirst("X-CSRFToken"))) return null;
        return email;
    }

    /** A WireGuard config for the device's public key, without its private key; null for a bad key. */
    static synchronized String config(String publicKey) {
        try {
            if (publicKey == null || Base64.getDecoder().decode(publicKey).length != 32) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        int n = nextAddress++;
        return "[Interface]\nAddress = 10.66.0." + n + "/32\nDNS = " + flags.get("--dns") + "\n\n[Peer]\nPublicKey = " + serverKey
            + "\nEndpoint = " + flags.get("--endpoint") + "\nAllowedIPs = 10.66.0.0/24\nPersistentKeepalive = 25\n";
    }

    static String cookie(String header, String name) {
        for (String c : header.split(";\\s*")) if (c.startsWith(name + "=")) return c.substring(name.length() + 1);
        return null;
    }

    static void setCookie(HttpExchange ex, String name, String value) {
        ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\n", "\n").replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static String secret() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    static void send(HttpExchange ex, int status, String body) throws java.io.IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(status, b.length);
        try (var out = ex.getResponseBody()) { out.write(b); }
    }
}
