// Replacement for the servers this app talks to, which can't be had here: the volunteer API, the
// files it serves and the IM HTTP API on port 80, and the messaging server (MessagingServer) on 8001.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The volunteer API (api.example/volunteer/dynamic/common?funid=N), the files it serves (uploads
 * under /volunteer/upload/ on the picture hosts and /upload/ on media.example, the pearl and ticket
 * pages) and the IM HTTP API (Http_Server_API = http://api.example/im/, class ImApi; GET there
 * serves icons). Every host of the app is pointed at 127.0.0.1 by stubs/server/hosts
 * (-Djdk.net.hosts.file), so one server on port 80 answers them all, routing by path.
 * All answers come from one Store, seeded from stubs/server/seed.json.
 *
 * The messaging server (port 8001) lives in its own class server.MessagingServer; start() also
 * starts it with the same Store; its agent requests are answered by AgentCommands.
 *
 * Start alone: java -cp <classes> server.Main [seed=stubs/server/seed.json] [port=80] [messaging=8001]
 * Approvals of the back office: GET /admin/approve?uname=NAME or ?actid=N (optional status=, default 2).
 */
public final class Main {
    public final Store store;
    public final VolunteerApi api;
    public final ImApi im;
    private final HttpServer http;
    private AutoCloseable messaging;

    private Main(Store store, HttpServer http) {
        this.store = store;
        this.api = new VolunteerApi(store);
        this.im = new ImApi(store);
        this.http = http;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opt = new LinkedHashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) opt.put(a.substring(0, eq), a.substring(eq + 1));
        }
        Main m = start(Paths.get(opt.getOrDefault("seed", "stubs/server/seed.json")),
                Integer.parseInt(opt.getOrDefault("port", "80")), Integer.parseInt(opt.getOrDefault("messaging", "8001")));
        System.out.println("replacement server on 127.0.0.1:" + m.http.getAddress().getPort()
                + (m.messaging != null ? ", messaging on " + opt.getOrDefault("messaging", "8001") : ""));
    }

    /** Starts the HTTP server and the messaging server; messagingPort 0 leaves the messaging server out. */
    public static Main start(Path seed, int port, int messagingPort) throws Exception {
        Store store = Store.load(seed);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        Main m = new Main(store, http);
        http.createContext("/", m::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        if (messagingPort > 0) {
            m.messaging = MessagingServer.start(store, messagingPort);
        }
        return m;
    }

    public void stop() throws Exception {
        http.stop(0);
        if (messaging != null) messaging.close();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("/volunteer/dynamic/common")) {
                volunteer(ex, q, body);
            } else if (path.equals("/attach")) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                Map<String, Part> parts = type != null && type.startsWith("multipart/") ? multipart(type, body) : new LinkedHashMap<>();
                String url = Attachments.store(store, parts.containsKey("ver") ? parts.get("ver").text() : null,
                        parts.containsKey("verify") ? parts.get("verify").text() : null, parts.containsKey("attach") ? parts.get("attach").data : null);
                if (url == null) send(ex, 403, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/volunteer/upload/") || path.startsWith("/upload/")) {
                String rel = URLDecoder.decode(path.substring(path.indexOf("/upload/") + 8), StandardCharsets.UTF_8);
                byte[] file;
                synchronized (store) { file = store.files.get(rel); }
                if (file == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(rel), file);
            } else if (path.startsWith("/im/")) {
                im(ex, path.substring(4), q, body);
            } else if (path.equals("/volunteer/per")) {
                html(ex, pearlPage(q.get("id")));
            } else if (path.equals("/volunteer/tickets")) {
                html(ex, ticketPage(q.getOrDefault("vnum", ""), q.getOrDefault("state", "1")));
            } else if (path.equals("/admin/approve")) {
                send(ex, 200, "text/plain;charset=UTF-8", approve(q).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- volunteer API

    private void volunteer(HttpExchange ex, Map<String, String> q, byte[] body) throws IOException {
        int funid = Integer.parseInt(q.getOrDefault("funid", "0"));
        Map<String, Object> reply;
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = type != null && type.startsWith("multipart/") ? multipart(type, body) : null;
        if (funid == 26 && parts != null && parts.get("image") != null) {
            Part img = parts.get("image");
            reply = api.upload(img.data, img.fileName, (int) Store.num(parts.containsKey("type") ? parts.get("type").text() : "1"));
        } else {
            Map<String, Object> req = new LinkedHashMap<>(q);
            byte[] data = parts != null && parts.get("data") != null ? parts.get("data").data
                    : body.length > 0 ? formField(body, "data") : null;
            if (data != null) req.putAll(Json.parseObject(unpack(data)));
            reply = api.handle(funid, req);
        }
        byte[] out = Json.write(reply).getBytes(StandardCharsets.UTF_8);
        String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
        if (enc != null && enc.contains("gzip")) {
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (GZIPOutputStream g = new GZIPOutputStream(z)) { g.write(out); }
            out = z.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        send(ex, 200, "application/json;charset=UTF-8", out);
    }

    // ---------------------------------------------------------------- IM HTTP API

    /** POST /im/name?JsonPara={...} (updateIcon: ?id=&sessionKey= and a multipart part icon); GET /im/path: a stored file. */
    private void im(HttpExchange ex, String name, Map<String, String> q, byte[] body) throws IOException {
        if (!ex.getRequestMethod().equals("POST")) {
            byte[] file;
            synchronized (store) { file = store.files.get(URLDecoder.decode(name, StandardCharsets.UTF_8)); }
            if (file == null) send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            else send(ex, 200, contentType(name), file);
            return;
        }
        Map<String, Object> reply;
        if (name.equals("updateIcon")) {
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Part icon = type != null && type.startsWith("multipart/") ? multipart(type, body).get("icon") : null;
            reply = im.updateIcon((long) Store.num(q.get("id")), q.getOrDefault("sessionKey", ""), icon == null ? null : icon.data);
        } else {
            String para = q.get("JsonPara");
            reply = im.handle(name, para == null ? new LinkedHashMap<>() : Json.parseObject(para));
        }
        send(ex, 200, "application/json;charset=UTF-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The form value data holds gzip(JSON) as an ISO-8859-1 string (HttpAdapter): after
     * percent-decoding it is either those bytes themselves or their UTF-8 form. Plain JSON is taken too.
     */
    static String unpack(byte[] data) throws IOException {
        byte[] gz = data;
        if (!gzip(gz)) gz = new String(data, StandardCharsets.UTF_8).getBytes(StandardCharsets.ISO_8859_1);
        if (!gzip(gz)) return new String(data, StandardCharsets.UTF_8);
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        }
    }

    private static boolean gzip(byte[] b) {
        return b.length > 2 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b;
    }

    /** The percent-decoded bytes of one field of an application/x-www-form-urlencoded body. */
    private static byte[] formField(byte[] body, String name) {
        for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return percentDecode(pair.substring(eq + 1));
        }
        return null;
    }

    private static byte[] percentDecode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            if (c == '%' && k + 2 < s.length()) {
                out.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
                k += 2;
            } else {
                out.write(c == '+' ? ' ' : c);
            }
        }
        return out.toByteArray();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    /** One part of a multipart/form-data body. */
    static final class Part {
        String fileName;
        byte[] data;

        String text() { return new String(data, StandardCharsets.UTF_8); }
    }

    static Map<String, Part> multipart(String contentType, byte[] body) {
        Map<String, Part> parts = new LinkedHashMap<>();
        int b = contentType.indexOf("boundary=");
        if (b < 0) return parts;
        String boundary = contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.fileName = attribute(head, "filename");
            int end = next - 2; // the CRLF before the delimiter
            p.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            String name = attribute(head, "name");
            if (name != null) parts.put(name, p);
            pos = next;
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        for (String piece : head.split(";|\r\n")) {
            String t = piece.trim();
            if (t.startsWith(key + "=")) return t.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int k = from; k <= hay.length - needle.length; k++) {
            for (int j = 0; j < needle.length; j++) if (hay[k + j] != needle[j]) continue outer;
            return k;
        }
        return -1;
    }

    // ---------------------------------------------------------------- pages and approvals

    private String pearlPage(String id) {
        synchronized (store) {
            for (Map<String, Object> p : store.pearls) {
                if (Store.str(p.get("pearlid")).equals(id)) {
                    return "<html><head><meta charset=\"utf-8\"><title>" + Store.str(p.get("name")) + "</title></head><body>"
                            + Store.str(p.get("contenthtml")) + "</body></html>";
                }
            }
        }
        return "<html><body>没有这篇内容</body></html>";
    }

    /** A volunteer's tickets in one state: 1 available, 2 used, 3 invalid (ticket_url_1..3). */
    private String ticketPage(String vnum, String state) {
        StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>");
        synchronized (store) {
            for (Map<String, Object> o : store.ownedTickets) {
                if (!Store.str(o.get("vnum")).equals(vnum) || !Store.str(o.get("state")).equals(state)) continue;
                for (Map<String, Object> t : store.tickets) {
                    if (Store.num(t.get("id")) == Store.num(o.get("id"))) {
                        b.append("<li>").append(Store.str(t.get("name"))).append(" ").append(Store.str(o.get("time"))).append("</li>");
                    }
                }
            }
        }
        return b.append("</ul></body></html>").toString();
    }

    /** The back office's audit: an account (uname) or an activity (actid) gets status (default 2, approved). */
    String approve(Map<String, String> q) {
        int status = Integer.parseInt(q.getOrDefault("status", "2"));
        synchronized (store) {
            if (q.containsKey("uname")) {
                Store.Account a = store.accountByName(q.get("uname"));
                if (a == null) return "no account " + q.get("uname");
                store.setStatus(a, status);
                return "account " + a.uname + " vstatus " + a.vstatus;
            }
            Store.Activity act = store.activities.get((int) Store.num(q.get("actid")));
            if (act == null) return "no activity " + q.get("actid");
            act.vstatus = status;
            return "activity " + act.actid + " vstatus " + act.vstatus;
        }
    }

    // ---------------------------------------------------------------- plumbing

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static void html(HttpExchange ex, String page) throws IOException {
        send(ex, 200, "text/html;charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
