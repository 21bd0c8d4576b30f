// Stand-in for the app's backend server: one request with its query, form fields, multipart parts,
// JSON body, path parameters and the user behind its token.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class Req {

    static final class Part {
        String name;
        String filename;
        String contentType;
        byte[] data;
    }

    final HttpExchange ex;
    final State st;
    final String method;
    final String path;
    final Map<String, String> query = new LinkedHashMap<>();
    final Map<String, String> form = new LinkedHashMap<>();
    final Map<String, Part> parts = new LinkedHashMap<>();
    Map<String, String> pathParams = new HashMap<>();
    private final byte[] body;
    private JsonObject json;

    Req(HttpExchange ex, State st, String path) throws IOException {
        this.ex = ex;
        this.st = st;
        this.method = ex.getRequestMethod().toUpperCase();
        this.path = path;
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
        this.body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        } else if (type.startsWith("multipart/")) {
            parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"));
        }
    }

    /** Query parameter, else form field, else text of a multipart part; null when absent. */
    String q(String name) {
        if (query.containsKey(name)) {
            return query.get(name);
        }
        if (form.containsKey(name)) {
            return form.get(name);
        }
        Part p = parts.get(name);
        if (p != null && p.filename == null) {
            return new String(p.data, StandardCharsets.UTF_8);
        }
        return null;
    }

    String need(String name) {
        String v = q(name);
        if (v == null || v.trim().isEmpty()) {
            throw Out.fail(400, "缺少参数: " + name);
        }
        return v.trim();
    }

    int intParam(String name, int def) {
        String v = q(name);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw Out.fail(400, "参数格式错误: " + name);
        }
    }

    int page() {
        return Math.max(1, intParam("page", 1));
    }

    String path(String name) {
        return pathParams.get(name);
    }

    /** A numeric id taken from the path or the query; a missing or non-numeric id is a 404. */
    int id(String name) {
        String v = pathParams.containsKey(name) ? pathParams.get(name) : q(name);
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            throw Out.fail(404, "记录不存在");
        }
    }

    JsonObject json() {
        if (json == null) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                json = new JsonObject();
            } else {
                try {
                    JsonElement e = new JsonParser().parse(text);
                    if (!e.isJsonObject()) {
                        throw Out.fail(400, "请求内容格式错误");
                    }
                    json = e.getAsJsonObject();
                } catch (com.google.gson.JsonParseException e) {
                    throw Out.fail(400, "请求内容格式错误");
                }
            }
        }
        return json;
    }

    /** String member of the JSON body (numbers are given as text); null when absent or null. */
    String js(String name) {
        JsonElement e = json().get(name);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The user bound to the "token" parameter: unknown token 1002, out-of-date token 1001. */
    State.User user() {
        return st.userForToken(q("token"));
    }

    /** Scheme and host the client used, so returned URLs point back at this server. */
    String base() {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        }
        return "http://" + host;
    }

    static void parseUrlEncoded(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            if (!into.containsKey(k)) {
                into.put(k, v);
            }
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private void parseMultipart(String contentType) {
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            throw Out.fail(400, "请求内容格式错误");
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary line
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                break;
            }
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd + 4);
            if (next < 0) {
                break;
            }
            Part part = new Part();
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = headerValue(line, "name");
                    part.filename = headerValue(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            part.data = Arrays.copyOfRange(body, headerEnd + 4, next);
            if (part.name != null && !parts.containsKey(part.name)) {
                parts.put(part.name, part);
            }
            pos = next + 2;
        }
    }

    private static String headerValue(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=")) {
                String v = p.substring(key.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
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

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
