// Stand-in for the NVR server, its Telegram approval bot and its cameras, which can't be had here.
// Start: java stubs/nvr/NvrServer.java PORT ACCOUNTS_FILE (one line a camera: user;password;path;title;codec;hd)
// Console: approve CODE, reject CODE, logout USER. The camera picture is a placeholder: live HLS playlists
// whose segments are MPEG-TS null packets.
package nvr;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;

public class NvrServer {
    static final long MINUTE = 60_000;

    // A session (by cookie id) or a sign-in request (by code) of a user's device
    static final class Grant {
        final String user, token;
        long expires;
        String status = "pending";
        Grant(String user, String token, long expires) { this.user = user; this.token = token; this.expires = expires; }
    }

    final Map<String, List<String[]>> cameras = new HashMap<>(); // user -> account lines
    final Map<String, Set<String>> devices = new HashMap<>();
    final Map<String, Grant> sessions = new HashMap<>(), requests = new HashMap<>();
    final Map<String, long[]> tries = new HashMap<>(); // user -> failures in a row, locked until
    final SecureRandom random = new SecureRandom();
    final HttpServer server;
    public final List<String> streamLog = Collections.synchronizedList(new ArrayList<>());

    public NvrServer(int port, Path accounts) throws IOException {
        for (String line : Files.readAllLines(accounts)) {
            String[] f = line.split(";");
            if (f.length == 6) cameras.computeIfAbsent(f[0], k -> new ArrayList<>()).add(f);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            try (ex) {
                synchronized (this) { handle(ex); }
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w.length != 2 || !w[0].matches("approve|reject|logout")) return "commands: approve CODE, reject CODE, logout USER";
        if (w[0].equals("logout")) {
            sessions.values().removeIf(s -> s.user.equals(w[1]));
            return "logged out " + w[1];
        }
        Grant r = requests.get(w[1]);
        if (r == null || !status(r).equals("pending")) return "no pending request " + w[1];
        if (w[0].equals("approve")) devices.computeIfAbsent(r.user, k -> new HashSet<>()).add(r.token);
        r.status = w[0].equals("approve") ? "approved" : "rejected";
        return r.status + " " + w[1];
    }

    String status(Grant r) {
        if (r.status.equals("pending") && System.currentTimeMillis() > r.expires) r.status = "expired";
        return r.status;
    }

    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Grant s = session(ex);
        if (path.equals("/api/app/device-auth")) {
            deviceAuth(ex, body);
        } else if (path.equals("/api/app/device-poll")) {
            Grant r = requests.get(field(body, "request_code"));
            if (r == null || !r.token.equals(field(body, "device_token"))) {
                json(ex, 404, "{\"detail\":\"Prisijungimo prašymas nerastas.\"}", null);
            } else if (status(r).equals("approved")) {
                json(ex, 200, "{\"status\":\"approved\"}", newSession(r.user, r.token));
            } else {
                String detail = Map.of("rejected", ",\"detail\":\"Prisijungimas atmestas.\"",
                        "expired", ",\"detail\":\"Prašymo laikas baigėsi.\"").getOrDefault(r.status, "");
                json(ex, 200, "{\"status\":\"" + r.status + "\"" + detail + "}", null);
            }
        } else if (!path.startsWith("/api/")) {
            stream(ex, path, s);
        } else if (s == null) {
            json(ex, 401, "{}", null);
        } else if (path.equals("/api/sesija")) {
            sessions.values().remove(s);
            json(ex, 200, "{\"status\":\"ok\"}", newSession(s.user, s.token));
        } else {
            StringJoiner items = new StringJoiner(",");
            for (String[] c : cameras.get(s.user)) {
                items.add(String.format("{\"path\":\"%s\",\"pavadinimas\":\"%s\",\"kodekas\":\"%s\",\"hd\":%s}", c[2], c[3], c[4], c[5]));
            }
            json(ex, 200, "{\"kameros\":[" + items + "]}", null);
        }
    }

    void deviceAuth(HttpExchange ex, String body) throws IOException {
        String user = field(body, "vardas"), token = field(body, "device_token");
        long now = System.currentTimeMillis();
        long[] failed = tries.computeIfAbsent(user, k -> new long[2]);
        if (failed[1] > now) {
            json(ex, 429, "{}", null);
            return;
        }
        if (!cameras.containsKey(user) || !cameras.get(user).get(0)[1].equals(field(body, "slaptazodis"))) {
            if (++failed[0] == 5) failed = new long[] {0, now + MINUTE};
            tries.put(user, failed);
            json(ex, 401, "{}", null);
            return;
        }
        failed[0] = 0;
        Set<String> approved = devices.getOrDefault(user, Set.of());
        if (approved.contains(token)) {
            json(ex, 200, "{\"status\":\"approved\"}", newSession(user, token));
            return;
        }
        String code;
        do { code = String.format("%06d", random.nextInt(1_000_000)); } while (requests.containsKey(code));
        requests.put(code, new Grant(user, token, now + 10 * MINUTE));
        System.out.println("request " + code + " from " + user + " (" + field(body, "device_name") + ")");
        json(ex, 200, "{\"status\":\"" + (approved.isEmpty() ? "pending" : "pending_replacement")
                + "\",\"request_code\":\"" + code + "\",\"message\":\"Patvirtinkite prisijungimą Telegram programėlėje.\"}", null);
    }

    // /<camera path>/index.m3u8 and /<camera path>/segN.ts
    void stream(HttpExchange ex, String path, Grant s) throws IOException {
        int slash = path.lastIndexOf('/');
        String camera = path.substring(1, Math.max(slash, 1));
        boolean playlist = path.endsWith("/index.m3u8");
        int status = s == null ? 401
                : cameras.get(s.user).stream().anyMatch(c -> c[2].equals(camera)) ? 200 : 403;
        String cookie = null;
        byte[] out = new byte[0];
        if (status == 200 && playlist) {
            s.expires = Math.min(s.expires, System.currentTimeMillis() + MINUTE);
            cookie = newSession(s.user, s.token);
            long sequence = System.currentTimeMillis() / 2000;
            StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n");
            for (long n = sequence; n < sequence + 3; n++) m3u8.append("#EXTINF:2.0,\nseg" + n + ".ts\n");
            out = m3u8.toString().getBytes(StandardCharsets.UTF_8);
        } else if (status == 200) {
            out = new byte[188 * 100];
            for (int i = 0; i < out.length; i += 188) {
                out[i] = 0x47;
                out[i + 1] = 0x1F;
                out[i + 2] = (byte) 0xFF;
                out[i + 3] = 0x10;
            }
        }
        String entry = path + " " + status + (cookie == null ? "" : " " + cookie);
        streamLog.add(entry);
        System.out.println("stream " + entry);
        send(ex, status, out, cookie);
    }

    // The live session that the request's cookie names, if it belongs to the request's device token
    Grant session(HttpExchange ex) {
        long now = System.currentTimeMillis();
        sessions.values().removeIf(s -> s.expires < now);
        Matcher m = Pattern.compile("nvr_sesija=([^;\\s]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        Grant s = m.find() ? sessions.get(m.group(1)) : null;
        return s != null && s.token.equals(ex.getRequestHeaders().getFirst("X-C4Y-Device-Token")) ? s : null;
    }

    String newSession(String user, String token) {
        String id = new java.math.BigInteger(128, random).toString(16);
        sessions.put(id, new Grant(user, token, Long.MAX_VALUE));
        return id;
    }

    void json(HttpExchange ex, int status, String body, String cookie) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8), cookie);
    }

    void send(HttpExchange ex, int status, byte[] body, String cookie) throws IOException {
        if (cookie != null) ex.getResponseHeaders().add("Set-Cookie", "nvr_sesija=" + cookie + "; Path=/; HttpOnly");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    // A string field of a flat JSON object ("" when missing)
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    public static void main(String[] args) throws IOException {
        NvrServer nvr = new NvrServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("NVR stand-in on port " + nvr.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) System.out.println(nvr.command(line));
        }
    }
}
