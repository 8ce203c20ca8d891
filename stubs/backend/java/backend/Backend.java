package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenmebex.common.encypt.BackAES;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stands in for the app's own server, which can't be had: the "dronline" actions under
 * /dronline/ and the portal's lists and images (its host names reach this server through the JVM
 * proxy settings http.proxyHost/http.proxyPort). It listens on 127.0.0.1:18080, holds its data in
 * memory, loaded from the seed files in stubs/backend/data, and speaks the app's protocol: an
 * action's parameters come either as one form field "content" (the BackAES text of a JSON map)
 * plus "userId", or as plain form fields; the reply is {"returnCode","returnMsg","body"},
 * encrypted unless the parameters came as plain fields.
 * <p>
 * Each action is one handler method, registered by name in the actions map (see the *Actions
 * classes); raw routes answer with their own text or bytes.
 */
public final class Backend {

    public static final int PORT = 18080;
    public static final String SUCCESS = "0000";
    /** The key NetAccess encrypts with. */
    static final String KEY = "YOUR_AES_KEY_16B";
    static final String ACTION_PREFIX = "/dronline/";
    public static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** An action: returns the reply body (JSONObject, JSONArray or null), or throws Failure. */
    public interface Action {
        Object run(Request request) throws Exception;
    }

    /** A raw route: returns the whole reply. */
    public interface Raw {
        Reply run(Request request) throws Exception;
    }

    private static final Map<String, Action> ACTIONS = new HashMap<String, Action>();
    private static final Map<String, Raw> RAW = new HashMap<String, Raw>();
    private static final StringBuilder SEEDS = new StringBuilder();
    private static HttpServer server;
    private static final Map<String, byte[]> UPLOADS = new HashMap<String, byte[]>();

    private Backend() {
    }

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() {
        if (server != null || System.getProperty("backend.started") != null) {
            return;
        }
        AccountActions.register();
        PortalActions.register();
        RecordActions.register();
        QueueServer.start();
        FamilyActions.register();
        HomeActions.register();
        WalletActions.register();
        DoctorActions.register();
        raw(ACTION_PREFIX + "upload/", r -> {
            byte[] data = UPLOADS.get(r.path.substring(r.path.lastIndexOf('/') + 1));
            return data == null ? null : new Reply(200, "image/jpeg", data);
        });
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            // Another class loader of this JVM (a second Robolectric sandbox) already serves.
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", Backend::handle);
        server.start();
        System.setProperty("backend.started", "true");
    }

    /** Registers an action served at /dronline/name; returns the one it replaces (a test puts that back). */
    public static synchronized Action action(String name, Action action) {
        return ACTIONS.put(name, action);
    }

    /**
     * Registers a raw route: a name under /dronline/, a whole path starting with "/", or a path
     * prefix ending with "/"; returns the one it replaces (a test puts that back).
     */
    public static synchronized Raw raw(String nameOrPath, Raw raw) {
        return RAW.put(nameOrPath, raw);
    }

    /** Reads a seed file of stubs/backend/data (or of -Dbackend.data). */
    public static Object seed(String file) {
        try {
            String text = new String(data(file), StandardCharsets.UTF_8);
            SEEDS.append(text);
            return new JSONTokener(text).nextValue();
        } catch (Exception e) {
            throw new IllegalStateException("seed " + file, e);
        }
    }

    /** The bytes of a file of stubs/backend/data (or of -Dbackend.data). */
    static byte[] data(String file) throws IOException {
        return Files.readAllBytes(new File(System.getProperty("backend.data", "stubs/backend/data"), file).toPath());
    }

    /** Whether some seed data names this text (for instance an image's path). */
    public static boolean seeded(String text) {
        return SEEDS.indexOf(text) >= 0;
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    public static synchronized String store(byte[] data, String extension) {
        String name = "f" + (UPLOADS.size() + 1) + "." + extension;
        UPLOADS.put(name, data);
        return "http://127.0.0.1:" + PORT + ACTION_PREFIX + "upload/" + name;
    }

    /** The time now, as the data writes times. */
    public static String now() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.CHINA).format(new Date());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            Request request = Request.read(exchange);
            String name = path.startsWith(ACTION_PREFIX) ? path.substring(ACTION_PREFIX.length()) : path;
            Raw raw = RAW.get(name);
            Action action = ACTIONS.get(name);
            for (Map.Entry<String, Raw> route : RAW.entrySet()) {
                if (raw == null && route.getKey().endsWith("/") && path.startsWith(route.getKey())) {
                    raw = route.getValue();
                }
            }
            if (raw != null) {
                reply = raw.run(request);
            } else if (action != null) {
                reply = wrapped(request, action);
            } else {
                reply = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        if (reply == null) {
            reply = new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.bytes.length == 0 ? -1 : reply.bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.bytes);
        out.close();
    }

    private static Reply wrapped(Request request, Action action) throws Exception {
        JSONObject result = new JSONObject();
        try {
            Object body = action.run(request);
            result.put("returnCode", SUCCESS).put("returnMsg", "成功");
            if (body != null) {
                result.put("body", body);
            }
        } catch (Failure f) {
            result.put("returnCode", f.code).put("returnMsg", f.getMessage());
        }
        String text = result.toString();
        if (!request.plain) {
            text = new String(BackAES.encrypt(text, KEY, 0), StandardCharsets.UTF_8);
        }
        return Reply.text(text);
    }

    /** A refused action: its code and message reach the app as returnCode and returnMsg. */
    public static class Failure extends Exception {
        final String code;

        public Failure(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        public Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        public static Reply text(String text) {
            return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One request: its path, its parameters (decrypted when they came encrypted) and userId. */
    public static class Request {
        public final String path;
        public final JSONObject params;
        public final String userId;
        /** The files of a multipart request, by field name (e.g. "upfile", "headImg"). */
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        /** True when the parameters came as plain form fields: the reply is then plain too. */
        final boolean plain;

        private Request(String path, JSONObject params, String userId, boolean plain) {
            this.path = path;
            this.params = params;
            this.userId = userId;
            this.plain = plain;
        }

        static Request read(HttpExchange exchange) throws Exception {
            Map<String, String> fields = new HashMap<String, String>();
            parseForm(exchange.getRequestURI().getRawQuery(), fields);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, byte[]> files = new HashMap<String, byte[]>();
            if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            } else if (type.startsWith("multipart/form-data")) {
                parseParts(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), fields, files);
            }
            String content = fields.remove("content");
            String userId = fields.remove("userId");
            JSONObject params;
            boolean plain = content == null && !fields.isEmpty();
            if (content != null) {
                params = new JSONObject(BackAES.decrypt(content, KEY, 0));
            } else {
                params = new JSONObject(fields);
                if (userId != null) {
                    params.put("userId", userId);
                }
            }
            Request request = new Request(exchange.getRequestURI().getPath(), params, userId == null ? "" : userId, plain);
            request.files.putAll(files);
            return request;
        }

        /** The parameter, or Failure 1000 when it is missing or blank. */
        public String need(String key) throws Failure {
            String value = params.optString(key).trim();
            if (value.isEmpty()) {
                throw new Failure("1000", "缺少参数" + key);
            }
            return value;
        }

        private static void parseForm(String text, Map<String, String> into) throws Exception {
            if (text == null || text.isEmpty()) {
                return;
            }
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }

        /** Splits a multipart body: text parts into fields, parts with a file name into files. */
        private static void parseParts(byte[] body, String boundary, Map<String, String> fields,
                Map<String, byte[]> files) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) {
                    continue;
                }
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(head + 4, part.length() - 2);
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, head).contains("filename=")) {
                    files.put(key, bytes);
                } else {
                    fields.put(key, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
