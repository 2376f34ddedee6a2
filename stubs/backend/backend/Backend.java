// Stand-in for the app's backend (H and IM hosts): server, routing, sessions, JSON and query options.
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Two HTTP servers on 127.0.0.1: H (business API) and IM (second login, circle, files).
 * Paths match case-insensitively; "#" in a route matches one integer path segment.
 */
public final class Backend {

    public static final String H = "H", IM = "IM";
    static final String H_COOKIE = "HSession", IM_COOKIE = "IMSession";

    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An HTML page as a handler's answer (the server's pay pages shown in the app's WebViews). */
    static final class Page {
        final String html;

        Page(String html) {
            this.html = html;
        }

        @Override
        public String toString() {
            return html;
        }
    }

    /** An error answered as {"Message": ...} (306 also carries "Info"). */
    public static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String info;

        public ApiError(int status, String message) {
            this(status, message, null);
        }

        public ApiError(int status, String message, String info) {
            super(message);
            this.status = status;
            this.info = info;
        }
    }

    private static final class Route {
        final String method;
        final String[] segs;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.segs = pattern.toLowerCase().split("/");
            this.open = open;
            this.handler = handler;
        }
    }

    private final Store store;
    private final Map<String, List<Route>> routes = new HashMap<>();
    private final Map<String, Map<String, Integer>> sessions = new HashMap<>();
    private HttpServer hServer, imServer;
    private ExecutorService executor;

    public Backend(Store store) {
        this.store = store;
        routes.put(H, new ArrayList<>());
        routes.put(IM, new ArrayList<>());
        sessions.put(H, new HashMap<>());
        sessions.put(IM, new HashMap<>());
        new AccountApi(this);
        new DoctorApi(this);
        new ConsultingApi(this);
        new PaymentApi(this);
        new FaqApi(this);
        new RemindApi(this);
        new CircleApi(this);
        new MiscApi(this);
    }

    /** Starts both servers on free ports with the seed from the classpath (/seed.json). */
    public static Backend start() {
        return start(0, 0);
    }

    /** Starts both servers on the given ports (0: a free one). */
    public static Backend start(int hPort, int imPort) {
        return new Backend(Store.fromSeed()).listen(hPort, imPort);
    }

    public Backend listen(int hPort, int imPort) {
        try {
            executor = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            });
            hServer = HttpServer.create(new InetSocketAddress("127.0.0.1", hPort), 0);
            imServer = HttpServer.create(new InetSocketAddress("127.0.0.1", imPort), 0);
            hServer.createContext("/", ex -> serve(H, ex));
            imServer.createContext("/", ex -> serve(IM, ex));
            hServer.setExecutor(executor);
            imServer.setExecutor(executor);
            hServer.start();
            imServer.start();
            return this;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        if (hServer != null) hServer.stop(0);
        if (imServer != null) imServer.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String healthBase() {
        return "http://127.0.0.1:" + hServer.getAddress().getPort() + "/";
    }

    public String imBase() {
        return "http://127.0.0.1:" + imServer.getAddress().getPort() + "/";
    }

    public Store store() {
        return store;
    }

    public static void main(String[] args) {
        Backend b = start();
        System.out.println("fzzs.server.health=" + b.healthBase());
        System.out.println("fzzs.server.im=" + b.imBase());
        System.out.println("-Dfzzs.server.health=" + b.healthBase() + " -Dfzzs.server.im=" + b.imBase());
    }

    /** Registers a route on a host; open routes need no session cookie. */
    void route(String host, String method, String pattern, boolean open, Handler h) {
        routes.get(host).add(new Route(method, pattern, open, h));
    }

    // ------------------------------------------------------------------ dispatch

    private void serve(String host, HttpExchange ex) {
        try {
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
            while (path.startsWith("/")) path = path.substring(1);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod().toUpperCase();
            byte[] body = readAll(ex.getRequestBody());

            // public files (uploads, voice, packages) under the IM root
            if (IM.equals(host) && "GET".equals(method) && path.toLowerCase().startsWith("public/")) {
                byte[] data;
                synchronized (store) {
                    data = store.file(path);
                }
                if (data == null) {
                    send(ex, 404, json(obj("Message", "文件不存在")), null);
                } else {
                    ex.getResponseHeaders().set("Content-Type", contentType(path));
                    ex.sendResponseHeaders(200, data.length);
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(data);
                    }
                }
                return;
            }

            Req r = new Req(this, host, method, path, ex.getRequestHeaders(), ex.getRequestURI().getRawQuery(), body);
            Route route = null;
            for (Route rt : routes.get(host)) {
                if (rt.method.equals(method) && match(rt.segs, path.toLowerCase().split("/"), r.vars)) {
                    route = rt;
                    break;
                }
                r.vars.clear();
            }
            if (route == null) {
                send(ex, 404, json(obj("Message", "没有找到 " + method + " " + path)), null);
                return;
            }
            Object result;
            int status = 200;
            synchronized (store) {
                String token = cookie(ex.getRequestHeaders(), H.equals(host) ? H_COOKIE : IM_COOKIE);
                r.accountId = token == null ? null : sessions.get(host).get(token);
                if (r.accountId != null && store.get("users", r.accountId) == null) r.accountId = null;
                try {
                    if (!route.open && r.accountId == null) throw new ApiError(401, "登录已失效，请重新登录");
                    result = route.handler.handle(r);
                } catch (ApiError e) {
                    status = e.status;
                    JSONObject err = obj("Message", e.getMessage());
                    if (e.info != null) err.put("Info", e.info);
                    result = err;
                }
            }
            send(ex, status, result == null ? "{}" : json(result), r.setCookie,
                    result instanceof Page ? "text/html; charset=utf-8" : "application/json; charset=utf-8");
        } catch (Throwable t) {
            boolean badBody = t instanceof org.json.JSONException;
            if (!badBody) t.printStackTrace();
            try {
                send(ex, badBody ? 400 : 500, json(obj("Message", (badBody ? "请求格式错误: " : "服务器错误: ") + t.getMessage())), null);
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static boolean match(String[] pattern, String[] segs, List<String> vars) {
        if (pattern.length != segs.length) return false;
        for (int i = 0; i < pattern.length; i++) {
            if ("#".equals(pattern[i])) {
                if (!segs[i].matches("-?\\d+")) return false;
                vars.add(segs[i]);
            } else if (!pattern[i].equals(segs[i])) {
                return false;
            }
        }
        return true;
    }

    private static void send(HttpExchange ex, int status, String text, String setCookie) throws IOException {
        send(ex, status, text, setCookie, "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, String text, String setCookie, String contentType) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (setCookie != null) ex.getResponseHeaders().add("Set-Cookie", setCookie);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private static String cookie(Headers headers, String name) {
        List<String> values = headers.get("Cookie");
        if (values == null) return null;
        for (String line : values) {
            for (String part : line.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name)) return part.substring(eq + 1).trim();
            }
        }
        return null;
    }

    private static String contentType(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
        if (p.endsWith(".png")) return "image/png";
        if (p.endsWith(".gif")) return "image/gif";
        if (p.endsWith(".amr")) return "audio/amr";
        if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
        return "application/octet-stream";
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ request

    /** One request: query (case-insensitive keys), body as JSON (JSON, form or multipart fields), uploaded files. */
    public static final class Req {
        final Backend backend;
        public final String host, method, path;
        public final Headers headers;
        public final Map<String, String> query = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        public final List<String> vars = new ArrayList<>();
        public JSONObject body = new JSONObject();
        public final Map<String, byte[]> files = new HashMap<>();
        public final Map<String, String> fileNames = new HashMap<>();
        public Integer accountId;
        String setCookie;

        Req(Backend backend, String host, String method, String path, Headers headers, String rawQuery, byte[] raw)
                throws Exception {
            this.backend = backend;
            this.host = host;
            this.method = method;
            this.path = path;
            this.headers = headers;
            parseQuery(rawQuery);
            String ct = headers.getFirst("Content-Type");
            ct = ct == null ? "" : ct;
            if (ct.toLowerCase().startsWith("multipart/")) {
                parseMultipart(raw, ct);
            } else if (raw.length > 0) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) {
                    body = new JSONObject(text);
                } else if (text.startsWith("[")) {
                    body.put("items", new JSONArray(text));
                } else if (!text.isEmpty()) {
                    for (String pair : text.split("&")) {
                        int eq = pair.indexOf('=');
                        if (eq > 0) body.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                                URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            }
        }

        private void parseQuery(String raw) throws Exception {
            if (raw == null || raw.isEmpty()) return;
            if (!raw.contains("=") && raw.toUpperCase().contains("%3D")) raw = URLDecoder.decode(raw, "UTF-8");
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8").trim();
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim();
                query.put(k, v);
            }
        }

        private void parseMultipart(byte[] raw, String ct) throws Exception {
            int bi = ct.toLowerCase().indexOf("boundary=");
            if (bi < 0) return;
            String boundary = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(raw, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
                int next = indexOf(raw, delim, start);
                if (next < 0) break;
                int headEnd = indexOf(raw, crlf2, start);
                if (headEnd < 0 || headEnd > next) break;
                String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
                int dataStart = headEnd + 4, dataEnd = next - 2; // content ends before CRLF--boundary
                byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
                System.arraycopy(raw, dataStart, data, 0, data.length);
                String name = attr(head, "name"), fileName = attr(head, "filename");
                if (name != null) {
                    if (fileName != null) {
                        files.put(name, data);
                        fileNames.put(name, fileName);
                    } else {
                        body.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
                pos = next;
            }
        }

        private static String attr(String head, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("[; ]" + key + "=\"([^\"]*)\"", java.util.regex.Pattern.CASE_INSENSITIVE).matcher(head);
            return m.find() ? m.group(1) : null;
        }

        /** Query value (case-insensitive key) or null. */
        public String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() || "null".equals(v) ? null : v;
        }

        public int qInt(String key) {
            String v = q(key);
            if (v == null || !v.matches("-?\\d+")) throw new ApiError(400, "参数 " + key + " 无效");
            return Integer.parseInt(v);
        }

        /** Integer path variable i ("#" in the route). */
        public int var(int i) {
            return Integer.parseInt(vars.get(i));
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        /** The logged-in account (a patient user row). */
        public JSONObject account() {
            return backend.store.get("users", accountId);
        }

        /** Starts a session on this request's host and sets its cookie. */
        public void login(int userId) {
            String token = UUID.randomUUID().toString().replace("-", "");
            backend.sessions.get(host).put(token, userId);
            setCookie = (H.equals(host) ? H_COOKIE : IM_COOKIE) + "=" + token + "; Path=/; HttpOnly";
        }

        /** Ends the session of this request's host. */
        public void logout() {
            String token = cookie(headers, H.equals(host) ? H_COOKIE : IM_COOKIE);
            if (token != null) backend.sessions.get(host).remove(token);
            setCookie = (H.equals(host) ? H_COOKIE : IM_COOKIE) + "=; Path=/; Max-Age=0";
        }
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ JSON helpers

    /** Object from key/value pairs; null values are left out. */
    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static String json(Object o) {
        if (o instanceof String) return (String) o;
        return o.toString();
    }

    /** Null, "", "null" count as absent. */
    static boolean absent(Object v) {
        return v == null || v == JSONObject.NULL || "".equals(v.toString().trim()) || "null".equals(v.toString());
    }

    static int toInt(Object v) {
        if (absent(v)) return 0;
        if (v instanceof Number) return ((Number) v).intValue();
        String s = v.toString().trim();
        try {
            return s.contains(".") ? (int) Double.parseDouble(s) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new ApiError(400, "不是数字: " + s);
        }
    }

    static double toDouble(Object v) {
        if (absent(v)) return 0;
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new ApiError(400, "不是数字: " + v);
        }
    }

    static boolean toBool(Object v) {
        return v != null && "true".equalsIgnoreCase(v.toString());
    }

    static double money(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** A nested value that the app may send as a JSON-encoded string: returned as an object. */
    static Object parseNested(Object v) {
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                if (s.startsWith("{")) return new JSONObject(s);
                if (s.startsWith("[")) return new JSONArray(s);
            } catch (Exception ignored) {
            }
        }
        return v;
    }

    /** Shallow copy of an object. */
    static JSONObject copy(JSONObject o) {
        JSONObject c = new JSONObject();
        try {
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                c.put(k, o.get(k));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return c;
    }

    /** Value at a path such as "Show/CreateTime" (nested JSON strings are read as objects). */
    static Object path(JSONObject o, String path) {
        Object cur = o;
        for (String key : path.trim().split("/")) {
            cur = parseNested(cur);
            if (!(cur instanceof JSONObject)) return null;
            JSONObject jo = (JSONObject) cur;
            Object next = jo.opt(key);
            if (next == null) {
                for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
                    String k = it.next();
                    if (k.equalsIgnoreCase(key)) next = jo.opt(k);
                }
            }
            cur = next;
        }
        return cur == JSONObject.NULL ? null : cur;
    }

    // ------------------------------------------------------------------ query options

    /** Applies $filter, $orderby, $skip, $top and $select to a list and returns a bare array. */
    static JSONArray list(Req r, List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        String filter = r.q("$filter");
        if (filter != null) {
            Filter f = new Filter(filter);
            out.removeIf(row -> !f.test(row));
        }
        String orderBy = r.q("$orderby");
        if (orderBy != null) {
            Comparator<JSONObject> cmp = null;
            for (String part : orderBy.split(",")) {
                String[] w = part.trim().split("\\s+");
                if (w[0].isEmpty()) continue;
                final String key = w[0];
                Comparator<JSONObject> c = (a, b) -> compare(path(a, key), path(b, key));
                if (w.length > 1 && "desc".equalsIgnoreCase(w[1])) c = c.reversed();
                cmp = cmp == null ? c : cmp.thenComparing(c);
            }
            if (cmp != null) out.sort(cmp);
        }
        int skip = r.q("$skip") == null ? 0 : Math.max(0, r.qInt("$skip"));
        int top = r.q("$top") == null ? Integer.MAX_VALUE : Math.max(0, r.qInt("$top"));
        JSONArray arr = new JSONArray();
        for (int i = skip; i < out.size() && arr.length() < top; i++) arr.put(select(r, out.get(i)));
        return arr;
    }

    /** $select on one object: "Id,DisplayName" or paths such as "Patient/Coins". */
    static JSONObject select(Req r, JSONObject o) {
        String sel = r.q("$select");
        if (sel == null) return o;
        JSONObject res = new JSONObject();
        try {
            for (String p : sel.split(",")) {
                String[] keys = p.trim().split("/");
                Object v = path(o, p);
                if (v == null) continue;
                JSONObject dst = res;
                for (int i = 0; i < keys.length - 1; i++) {
                    if (!(dst.opt(keys[i]) instanceof JSONObject)) dst.put(keys[i], new JSONObject());
                    dst = dst.getJSONObject(keys[i]);
                }
                dst.put(keys[keys.length - 1], v);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return res;
    }

    /** Orders nulls first, numbers numerically, booleans false before true, other values as text. */
    static int compare(Object a, Object b) {
        if (a == null || b == null) return a == b ? 0 : (a == null ? -1 : 1);
        Double da = num(a), db = num(b);
        if (da != null && db != null) return Double.compare(da, db);
        return a.toString().compareTo(b.toString());
    }

    private static Double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        if (v instanceof Boolean) return (Boolean) v ? 1.0 : 0.0;
        String s = v.toString();
        if ("true".equals(s)) return 1.0;
        if ("false".equals(s)) return 0.0;
        if (s.matches("-?\\d+(\\.\\d+)?")) return Double.parseDouble(s);
        return null;
    }

    /** $filter: comparisons (eq ne lt le gt ge) joined by and/or/not with parentheses. */
    static final class Filter {
        private final List<String> tokens = new ArrayList<>();
        private int pos;
        private final String text;

        Filter(String text) {
            this.text = text;
            for (int i = 0; i < text.length(); ) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '(' || c == ')') {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    int j = i + 1;
                    for (; j < text.length(); j++) {
                        if (text.charAt(j) == '\'') {
                            if (j + 1 < text.length() && text.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j++;
                            } else break;
                        } else sb.append(text.charAt(j));
                    }
                    tokens.add(sb.toString());
                    i = j + 1;
                } else {
                    int j = i;
                    while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "()".indexOf(text.charAt(j)) < 0) j++;
                    tokens.add(text.substring(i, j));
                    i = j;
                }
            }
        }

        boolean test(JSONObject row) {
            pos = 0;
            boolean v = or(row);
            if (pos != tokens.size()) throw new ApiError(400, "$filter 无法解析: " + text);
            return v;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean or(JSONObject row) {
            boolean v = and(row);
            while ("or".equalsIgnoreCase(peek())) {
                pos++;
                boolean w = and(row);
                v = v || w;
            }
            return v;
        }

        private boolean and(JSONObject row) {
            boolean v = unary(row);
            while ("and".equalsIgnoreCase(peek())) {
                pos++;
                boolean w = unary(row);
                v = v && w;
            }
            return v;
        }

        private boolean unary(JSONObject row) {
            String t = peek();
            if (t == null) throw new ApiError(400, "$filter 无法解析: " + text);
            if ("not".equalsIgnoreCase(t)) {
                pos++;
                return !unary(row);
            }
            if ("(".equals(t)) {
                pos++;
                boolean v = or(row);
                if (!")".equals(peek())) throw new ApiError(400, "$filter 无法解析: " + text);
                pos++;
                return v;
            }
            if (pos + 2 >= tokens.size()) throw new ApiError(400, "$filter 无法解析: " + text);
            Object left = operand(row, tokens.get(pos));
            String op = tokens.get(pos + 1).toLowerCase();
            Object right = operand(row, tokens.get(pos + 2));
            pos += 3;
            return apply(left, op, right);
        }

        private Object operand(JSONObject row, String t) {
            if (t.startsWith("'")) return t.substring(1);
            if (t.matches("-?\\d+(\\.\\d+)?")) return t.contains(".") ? (Object) Double.parseDouble(t) : (Object) Long.parseLong(t);
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) return Boolean.valueOf(t.toLowerCase());
            if ("null".equalsIgnoreCase(t)) return null;
            return path(row, t);
        }

        private static boolean isDate(String v) {
            return v.matches("\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}.*") && Store.ms(v) != Store.NO_DATE;
        }

        private static boolean apply(Object a, String op, Object b) {
            // a date field compared with a number is compared in epoch milliseconds
            if (a instanceof String && b instanceof Number && isDate((String) a)) a = Store.ms((String) a);
            if (b instanceof String && a instanceof Number && isDate((String) b)) b = Store.ms((String) b);
            int c;
            switch (op) {
                case "eq":
                    return (a == null || b == null) ? a == b : compare(a, b) == 0 || a.toString().equals(b.toString());
                case "ne":
                    return !apply(a, "eq", b);
                case "lt":
                    c = compare(a, b);
                    return a != null && b != null && c < 0;
                case "le":
                    c = compare(a, b);
                    return a != null && b != null && c <= 0;
                case "gt":
                    c = compare(a, b);
                    return a != null && b != null && c > 0;
                case "ge":
                    c = compare(a, b);
                    return a != null && b != null && c >= 0;
                default:
                    throw new ApiError(400, "$filter 不支持的运算: " + op);
            }
        }
    }
}
