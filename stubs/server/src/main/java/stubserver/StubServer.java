// Stand-in for the app's backend server, which can't be had: a small HTTP server on the JDK's
// com.sun.net.httpserver that answers the paths the app's Retrofit interfaces declare, computing
// each answer from the request and an in-memory state seeded from stubserver/seed.json. It also
// serves uploaded files, generated placeholder images, the update package and the web pages the
// app opens, and a few /stub/ hooks that only tests call.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class StubServer {

    /** Body that is sent as it is instead of as JSON. */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Raw html(String title, String body) {
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>"
                    + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3><div>" + esc(body)
                    + "</div></body></html>";
            return new Raw(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final Router router = new Router();
    private final int port;

    private StubServer(int port) throws IOException {
        this.state = State.load();
        AuthAndUserRoutes.register(router);
        ParentRoutes.register(router);
        TeacherRoutes.register(router);
        NoticeRoutes.register(router);
        CommunityRoutes.register(router);
        MyselfRoutes.register(router);
        StubHooks.register(router);
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
    }

    /** Starts a server on the port (0 picks a free one), or returns the one already running there. */
    public static synchronized StubServer start(int port) {
        StubServer running = RUNNING.get(port);
        if (running != null) {
            return running;
        }
        try {
            StubServer s = new StubServer(port);
            RUNNING.put(s.port, s);
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The server running on the port, or null. */
    public static synchronized StubServer get(int port) {
        return RUNNING.get(port);
    }

    /** Stops the server and removes the files uploaded to it. */
    public synchronized void stop() {
        synchronized (StubServer.class) {
            RUNNING.remove(port);
        }
        http.stop(0);
        pool.shutdownNow();
        synchronized (state) {
            try (java.util.stream.Stream<Path> files = Files.walk(state.uploadDir)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            } catch (IOException e) {
                System.err.println("stubserver: could not remove " + state.uploadDir + ": " + e);
            }
        }
    }

    public int port() {
        return port;
    }

    /** Base URL for the app's Retrofit, e.g. http://127.0.0.1:8091/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        StubServer s = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("stubserver listening on port " + s.port());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        Object result;
        String path;
        try {
            path = decodePath(ex.getRequestURI().getRawPath());
            synchronized (state) {
                result = dispatch(ex, path);
            }
        } catch (Out.ApiError e) {
            result = Out.error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = Out.error(500, "服务器错误: " + e);
        }
        try {
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                send(ex, raw.status, raw.contentType, raw.body);
            } else {
                JsonElement tree = GSON.toJsonTree(result);
                absolutize(tree, baseOf(ex));
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(tree).getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private Object dispatch(HttpExchange ex, String path) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        if ("GET".equals(method)) {
            if (path.startsWith("/files/")) {
                return serveUpload(path.substring("/files/".length()));
            }
            if (path.startsWith("/static/img/") && path.endsWith(".png")) {
                String name = path.substring("/static/img/".length(), path.length() - 4);
                return new Raw(200, "image/png", png(name));
            }
            if (path.equals(apkPath(state.d.version))) {
                return new Raw(200, "application/vnd.android.package-archive", apkBytes(state.d.version));
            }
        }
        boolean[] mismatch = new boolean[1];
        Router.Match m = router.find(method, path, mismatch);
        if (m == null) {
            return mismatch[0] ? new Raw(405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8))
                    : new Raw(404, "text/plain", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
        }
        Req r = new Req(ex, state, path);
        r.pathParams = m.params;
        try {
            return m.handler.handle(r);
        } catch (RuntimeException | IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Object serveUpload(String rel) throws IOException {
        Path file = state.uploadDir.resolve(rel).normalize();
        if (!file.startsWith(state.uploadDir) || !Files.isRegularFile(file)) {
            return new Raw(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = Files.probeContentType(file);
        return new Raw(200, type == null ? contentTypeOf(file.getFileName().toString()) : type, Files.readAllBytes(file));
    }

    static String contentTypeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".webp")) {
            return "image/webp";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static String decodePath(String raw) {
        String[] segs = raw.split("/", -1);
        for (int i = 0; i < segs.length; i++) {
            segs[i] = Req.decode(segs[i].replace("+", "%2B"));
        }
        return String.join("/", segs);
    }

    private static String baseOf(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    /** Server-relative links ("/static/...", "/files/...", "/h5/...") become full URLs of this server. */
    private static void absolutize(JsonElement e, String base) {
        if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : o.entrySet()) {
                JsonElement v = entry.getValue();
                if (isRelativeLink(v)) {
                    entry.setValue(new JsonPrimitive(base + v.getAsString()));
                } else {
                    absolutize(v, base);
                }
            }
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                if (isRelativeLink(a.get(i))) {
                    a.set(i, new JsonPrimitive(base + a.get(i).getAsString()));
                } else {
                    absolutize(a.get(i), base);
                }
            }
        }
    }

    private static boolean isRelativeLink(JsonElement v) {
        if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) {
            return false;
        }
        String s = v.getAsString();
        return s.startsWith("/static/") || s.startsWith("/files/") || s.startsWith("/h5/");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- generated content

    static String apkPath(State.Version v) {
        return "/static/apk/backhome-" + v.version + ".apk";
    }

    /** Bytes served as the update package of the version record; its md5 is reported with it. */
    static byte[] apkBytes(State.Version v) {
        return ("BackHome stand-in update package " + v.version + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** A 64x64 one-colour PNG whose colour follows the name, used for seeded pictures. */
    static byte[] png(String name) throws IOException {
        int rgb = name.hashCode() | 0x404040;
        int w = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < w; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write((rgb >> 16) & 0xff);
                raw.write((rgb >> 8) & 0xff);
                raw.write(rgb & 0xff);
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream dos = new DeflaterOutputStream(z);
        dos.write(raw.toByteArray());
        dos.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        writeInt(ihdr, w);
        writeInt(ihdr, w);
        ihdr.write(new byte[]{8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
