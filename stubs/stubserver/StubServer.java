/*
 * Stand-in for the app's own API server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that keeps its data in memory (Store) and computes every answer from what it holds and
 * what the request sent. It speaks the conventions the client expects: GET parameters in the query
 * string, POST as a form body, uploads as a lenient multipart body (boundary "*****", no closing
 * boundary); "nounce" and "sign2" are accepted and stripped; 2xx with a JSON object is success,
 * lists are {"objects":[...],"meta":{...}}, an error is non-2xx with errorCode/errorMsgToUser.
 * Uploaded files are kept (keep): a GET of the address handed out for one answers its bytes and
 * type, and refreshpicurl/ gives that address again.
 * The ask host is served under /ask/ and the shop host under /shop/.
 * Each area of the app registers its endpoints in its own *Api class.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    /** The port the app's settings (string resources) point at. */
    public static final int PORT = 18765;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public final Store store = new Store();
    /** "METHOD path" of every request served, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Route> routes = new ArrayList<Route>();
    /** Uploaded files by the path (after the host) of the address handed out for them. */
    private final Map<String, Part> files = new ConcurrentHashMap<String, Part>();
    private final HttpServer http;

    public interface Handler {
        JSONObject handle(Req req) throws JSONException, ApiError;
    }

    public static StubServer start() throws IOException {
        return start(PORT);
    }

    public static StubServer start(int port) throws IOException {
        StubServer server = new StubServer(port);
        AccountApi.register(server);
        ChatApi.register(server);
        PatientApi.register(server);
        TransferApi.register(server);
        DutyApi.register(server);
        ServiceApi.register(server);
        ArticleApi.register(server);
        CircleApi.register(server);
        ShopApi.register(server);
        IncomeApi.register(server);
        server.http.start();
        return server;
    }

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // A fresh address for a file it holds, asked when a download fails.
        route("POST", "refreshpicurl/", new Handler() {
            @Override
            public JSONObject handle(Req req) throws JSONException, ApiError {
                String path = java.net.URI.create(req.require("url")).getRawPath().replaceFirst("^/+", "");
                if (!files.containsKey(path)) {
                    throw new ApiError(404, 404, "No such file: " + req.param("url"));
                }
                return new JSONObject().put("url", new JSONObject().put("url", address(path)));
            }
        });
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /**
     * Keeps the uploaded file to be served under dir (after the host); the address handed out for it.
     * Its last part, which names the app's cached copy, is its own: the file's number here and the
     * extension it was sent with.
     */
    public synchronized String keep(String dir, Part file) {
        String path = dir + (files.size() + 1) + file.filename.replaceAll("^.*?(\\.\\w+)?$", "$1");
        files.put(path, file);
        return address(path);
    }

    private String address(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    /** pattern: the path after the host, without the leading slash; "ask/" or "shop/" in front for those hosts. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        Part file = files.get(path);
        if (file != null && "GET".equals(method)) {
            requests.add(method + " " + path);
            send(exchange, 200, file.mime, file.data);
            return;
        }
        int status = 200;
        JSONObject body;
        try {
            Map<String, String> params = new HashMap<String, String>();
            List<Part> files = new ArrayList<Part>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            byte[] data = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(data, type, params, files);
            } else if (data.length > 0) {
                parseForm(new String(data, UTF8), params);
            }
            params.remove("nounce");
            params.remove("sign2");
            requests.add(method + " " + path);
            body = dispatch(new Req(method, path, params, files));
        } catch (ApiError e) {
            status = e.status;
            body = e.toJson();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = new ApiError(500, 500, String.valueOf(e)).toJson();
        }
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(UTF8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // One request per connection: a client never holds a kept-alive socket to a stopped server.
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private JSONObject dispatch(Req req) throws JSONException, ApiError {
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(req.path);
            if (m.matches() && (route.method.equals(req.method)
                    || ("GET".equals(route.method) && "HEAD".equals(req.method)))) {
                req.matcher = m;
                return route.handler.handle(req);
            }
        }
        System.err.println("stub server: no endpoint for " + req.method + " " + req.path);
        throw new ApiError(404, 404, "no such endpoint: " + req.path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            params.put(key, value);
        }
    }

    /** Lenient: parts split on "--boundary\r\n", a closing "--boundary--" is optional. */
    private static void parseMultipart(byte[] data, String type, Map<String, String> params, List<Part> files) {
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).trim();
        byte[] delimiter = ("--" + boundary).getBytes(UTF8);
        List<Integer> starts = new ArrayList<Integer>();
        for (int i = 0; i + delimiter.length <= data.length; i++) {
            boolean hit = true;
            for (int j = 0; j < delimiter.length && hit; j++) {
                hit = data[i + j] == delimiter[j];
            }
            if (hit) {
                starts.add(i);
                i += delimiter.length - 1;
            }
        }
        for (int k = 0; k < starts.size(); k++) {
            int from = starts.get(k) + delimiter.length;
            int to = k + 1 < starts.size() ? starts.get(k + 1) : data.length;
            int headerEnd = indexOf(data, "\r\n\r\n".getBytes(UTF8), from, to);
            if (headerEnd < 0) {
                continue;
            }
            String headers = new String(data, from, headerEnd - from, UTF8);
            int bodyFrom = headerEnd + 4;
            int bodyTo = to;
            if (bodyTo - 2 >= bodyFrom && data[bodyTo - 2] == '\r' && data[bodyTo - 1] == '\n') {
                bodyTo -= 2;
            }
            String name = headerValue(headers, "name");
            if (name == null) {
                continue;
            }
            String filename = headerValue(headers, "filename");
            byte[] value = new byte[bodyTo - bodyFrom];
            System.arraycopy(data, bodyFrom, value, 0, value.length);
            if (filename == null) {
                params.put(name, new String(value, UTF8));
            } else {
                Matcher mime = Pattern.compile("Content-Type:\\s*(\\S+)", Pattern.CASE_INSENSITIVE).matcher(headers);
                files.add(new Part(name, filename, mime.find() ? mime.group(1) : "", value));
            }
        }
    }

    private static String headerValue(String headers, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] what, int from, int to) {
        for (int i = from; i + what.length <= to; i++) {
            boolean hit = true;
            for (int j = 0; j < what.length && hit; j++) {
                hit = data[i + j] == what[j];
            }
            if (hit) {
                return i;
            }
        }
        return -1;
    }

    /** {"objects":[...],"meta":{...}} for one page of rows (page is 1-based, a page_size of 0 means all). */
    public static JSONObject page(List<JSONObject> rows, int page, int pageSize) throws JSONException {
        int from = pageSize <= 0 ? 0 : Math.min(rows.size(), (Math.max(page, 1) - 1) * pageSize);
        int to = pageSize <= 0 ? rows.size() : Math.min(rows.size(), from + pageSize);
        JSONArray objects = new JSONArray();
        for (JSONObject row : rows.subList(from, to)) {
            objects.put(row);
        }
        JSONObject meta = new JSONObject()
                .put("total_count", rows.size())
                .put("page_num", Math.max(page, 1))
                .put("current_page", Math.max(page, 1))
                .put("page_size", pageSize)
                .put("has_next_page", to < rows.size())
                .put("ts", Store.now());
        return new JSONObject().put("objects", objects).put("meta", meta);
    }

    public static JSONObject list(List<JSONObject> rows) throws JSONException {
        return page(rows, 1, 0);
    }

    public static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** One request: its path groups, its parameters (query, form or multipart fields) and files. */
    public static final class Req {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final List<Part> files;
        Matcher matcher;

        Req(String method, String path, Map<String, String> params, List<Part> files) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.files = files;
        }

        public long id(int group) {
            return Long.parseLong(matcher.group(group));
        }

        public String group(int group) {
            return matcher.group(group);
        }

        public String param(String key) {
            String value = params.get(key);
            return value == null ? "" : value;
        }

        public boolean has(String key) {
            String value = params.get(key);
            return value != null && !value.isEmpty() && !"null".equals(value);
        }

        public long longParam(String key, long fallback) {
            try {
                return has(key) ? Long.parseLong(params.get(key).trim()) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public double doubleParam(String key, double fallback) {
            try {
                return has(key) ? Double.parseDouble(params.get(key).trim()) : fallback;
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        public boolean boolParam(String key) {
            String value = param(key).trim();
            return "true".equalsIgnoreCase(value) || "1".equals(value) || "True".equals(value);
        }

        /** A required parameter: absent or blank answers 400 as the client's error handling reads it. */
        public String require(String key) throws ApiError {
            if (!has(key) || param(key).trim().isEmpty()) {
                throw new ApiError(400, 400, "missing " + key);
            }
            return params.get(key);
        }
    }

    public static final class Part {
        public final String name;
        public final String filename;
        public final String mime;
        public final byte[] data;

        Part(String name, String filename, String mime, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.mime = mime;
            this.data = data;
        }
    }

    /** An error answer: HTTP status plus the errorCode and errorMsgToUser the client reads. */
    public static final class ApiError extends Exception {
        public final int status;
        public final int code;

        public ApiError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        JSONObject toJson() {
            try {
                return new JSONObject().put("errorCode", code).put("errorMsgToUser", getMessage())
                        .put("errorMsg", getMessage());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
