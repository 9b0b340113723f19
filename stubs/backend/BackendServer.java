/*
 * Serves the app's HTTP calls on the loopback address from maps held by one instance, one request
 * at a time under its lock. Nothing survives stop() or a new instance, unlike Cognito and S3,
 * which keep identities and objects.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the app's back end, which cannot be had: the REST API of Cloud/DjangoApiImpl
 * (register/, login/, api/profiles, api/collections, api/images), the remote config file
 * (configs/android.json), the Slack-style log hooks of CloudLogger (services/...), Amazon Cognito
 * (GetId, GetCredentialsForIdentity) and S3 (object PUT and GET) for AwsHelper's uploads, and an
 * album's web page (any path ending in a collection's uuid and "/"). It keeps in memory what it is
 * given and answers from that.
 *
 * The app reaches it through the system property backend.url (Cloud/HttpUtils.serverUrl): an
 * address https://host/path is asked for at backend.url + "/host/path", so the first path segment
 * names the host the code wrote and is skipped here.
 */
public class BackendServer {
    private static final Pattern ACCESS_KEY = Pattern.compile("(?:Credential=|AWS )([^/:,\\s]+)");
    private static final Pattern LAST_UUID = Pattern.compile("([\\w-]+)/$");

    private final HttpServer server;
    private final Map<String, JsonObject> users = new HashMap<>();       // by username
    private final Map<String, String> tokens = new HashMap<>();          // token -> username
    private final Map<String, JsonObject> collections = new HashMap<>(); // by uuid
    private final Map<String, JsonObject> images = new HashMap<>();      // by uuid
    private final Set<String> identities = new HashSet<>();              // Cognito identity ids
    private final Set<String> accessKeys = new HashSet<>();              // handed out by Cognito
    private final Map<String, Reply> objects = new HashMap<>();          // "bucket/key" -> file
    private final List<JsonObject> hookLog = new ArrayList<>();
    private String configJson = "{\"params\":{\"shareDisabled\":false},\"ui\":{}}";

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on the port (0: one free port chosen now). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The value for the system property backend.url. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Replaces the JSON served at configs/android.json. */
    public synchronized void setConfigJson(String json) {
        configJson = json;
    }

    /** The payloads posted to the log hooks, each with "hook": the hook's name. */
    public synchronized List<JsonObject> hookLog() {
        return new ArrayList<>(hookLog);
    }

    /** The stored user, or null. */
    public synchronized JsonObject user(String username) {
        return users.containsKey(username) ? users.get(username).deepCopy() : null;
    }

    /** Args: [port (default 8080)] [file with the config JSON to serve]. */
    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1)
            s.setConfigJson(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        System.out.println("Back-end stand-in at " + s.baseUrl() + " (run the app with -Dbackend.url=" + s.baseUrl() + ")");
    }

    private static class Reply {
        final int code;
        final String type;
        final byte[] body;
        String etag;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Reply(int code, JsonElement json) {
            this(code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static class BadRequest extends RuntimeException {
        BadRequest(String msg) {
            super(msg);
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            // The host segment is dropped; a virtual-hosted S3 one (bucket.s3...amazonaws.com) gives its bucket.
            String rest = ex.getRequestURI().getRawPath().replaceFirst("^/(?:([^/]+)\\.s3[^/]*\\.amazonaws\\.com/|[^/]*/?)", "$1/").replaceFirst("^/", "");
            if (ex.getRequestURI().getRawQuery() != null)
                rest += "?" + ex.getRequestURI().getRawQuery();
            reply = route(ex, ex.getRequestMethod(), rest, readAll(ex.getRequestBody()));
        } catch (BadRequest | IllegalStateException | com.google.gson.JsonParseException e) {
            reply = error(400, "Malformed request: " + e.getMessage());
        }
        if (reply.etag != null)
            ex.getResponseHeaders().add("ETag", reply.etag);
        ex.getResponseHeaders().add("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private Reply route(HttpExchange ex, String method, String rest, byte[] body) throws IOException {
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (target != null && post)
            return cognito(target, json(body));
        if (rest.startsWith("services/") && post)
            return hook(rest.substring("services/".length()), json(body));
        if (rest.equals("configs/android.json") && get)
            return new Reply(200, "application/json", configJson.getBytes(StandardCharsets.UTF_8));
        if (rest.equals("register/") && post)
            return register(form(body).get("username"));
        if (rest.equals("login/") && post)
            return login(form(body).get("username"));
        if (rest.startsWith("api/"))
            return api(method, rest.substring(4).split("/"), tokenUser(ex), body);
        if (method.equals("PUT"))
            return putObject(ex, rest, body);
        // A stored object is sent back without the ETag header its PUT returned, whereas S3
        // includes the object's ETag on a GET.
        if (get && objects.containsKey(rest))
            return objects.get(rest);
        Matcher m = LAST_UUID.matcher(rest);
        if (get && m.find() && collections.containsKey(m.group(1)))
            return albumPage(collections.get(m.group(1)));
        // A missing key gets a 404 with a JSON detail body, where S3 sends an XML NoSuchKey error.
        return error(404, "Not found.");
    }

    private Reply register(String username) {
        if (username == null || username.isEmpty())
            throw new BadRequest("username is required");
        if (users.containsKey(username))
            return error(400, "A user with that username already exists.");
        JsonObject user = new JsonObject();
        user.addProperty("username", username);
        user.addProperty("uuid", UUID.randomUUID().toString());
        users.put(username, user);
        return new Reply(201, user);
    }

    private Reply login(String username) {
        JsonObject user = username == null ? null : users.get(username);
        if (user == null)
            return error(400, "Unable to log in with provided credentials.");
        if (!user.has("token")) {
            user.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            tokens.put(user.get("token").getAsString(), username);
        }
        return new Reply(200, user);
    }

    /** path: the parts after api/, e.g. [images], [images, uuid], [collections, uuid, add]. */
    private Reply api(String method, String[] path, String username, byte[] body) {
        if (username == null)
            return error(401, "Invalid token.");
        boolean put = method.equals("PUT") || method.equals("PATCH"), post = method.equals("POST");
        if (path[0].equals("profiles") && path.length == 2 && put) {
            JsonObject user = users.get(username);
            if (!path[1].equals(user.get("uuid").getAsString()))
                return error(404, "Not found.");
            JsonObject given = json(body);
            for (String field : new String[]{"name", "phone", "device_id"})
                if (given.has(field))
                    user.add(field, given.get(field));
            return new Reply(200, user);
        }
        if (path.length == 1 && post && (path[0].equals("collections") || path[0].equals("images"))) {
            JsonObject record = new JsonObject();
            if (path[0].equals("collections")) {
                JsonObject given = json(body);
                if (!given.has("caption"))
                    throw new BadRequest("caption is required");
                record.add("caption", given.get("caption"));
                record.add("created_by_user", given.get("created_by_user"));
                record.add("images", new JsonArray());
            }
            record.addProperty("uuid", UUID.randomUUID().toString());
            record.add("owner", users.get(username).get("uuid")); // the app's Image.owner is its User.uuid
            (path[0].equals("collections") ? collections : images).put(record.get("uuid").getAsString(), record);
            return new Reply(201, record);
        }
        Map<String, JsonObject> store = path[0].equals("collections") ? collections : path[0].equals("images") ? images : null;
        JsonObject record = store == null || path.length < 2 ? null : store.get(path[1]);
        if (record == null)
            return error(404, "Not found.");
        if (path.length == 2 && method.equals("GET"))
            return new Reply(200, record);
        if (!record.get("owner").equals(users.get(username).get("uuid")))
            return error(403, "You do not have permission to perform this action.");
        if (path.length == 2 && put && store == images) {
            for (Map.Entry<String, JsonElement> e : json(body).entrySet())
                if (!e.getKey().equals("uuid") && !e.getKey().equals("owner"))
                    record.add(e.getKey(), e.getValue());
            return new Reply(200, record);
        }
        if (path.length == 3 && path[2].equals("add") && post && store == collections) {
            JsonElement image = json(body).get("image");
            if (image == null || !images.containsKey(image.getAsString()))
                throw new BadRequest("no such image");
            if (!record.getAsJsonArray("images").contains(image))
                record.getAsJsonArray("images").add(image);
            return new Reply(200, record);
        }
        return error(405, "Method not allowed.");
    }

    private Reply hook(String name, JsonObject payload) {
        payload.addProperty("hook", name);
        hookLog.add(payload);
        return new Reply(200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
    }

    /** Amazon Cognito's JSON 1.1 calls of the enhanced (basic-free) flow. */
    private Reply cognito(String target, JsonObject in) {
        JsonObject out = new JsonObject();
        // Any IdentityPoolId is accepted and ids start with "local:". Cognito checks that the pool
        // exists and prefixes ids with the pool's region.
        if (target.endsWith(".GetId") && in.has("IdentityPoolId")) {
            String id = "local:" + UUID.randomUUID();
            identities.add(id);
            out.addProperty("IdentityId", id);
        } else if (target.endsWith(".GetCredentialsForIdentity") && in.has("IdentityId")) {
            // Unlike Cognito, the pool and any Logins are not looked at. The secret key and
            // session token are random strings that nothing checks later.
            if (!identities.contains(in.get("IdentityId").getAsString()))
                return awsError("ResourceNotFoundException", "Identity not found.");
            JsonObject credentials = new JsonObject();
            String key = "ASIA" + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
            accessKeys.add(key);
            credentials.addProperty("AccessKeyId", key);
            credentials.addProperty("SecretKey", UUID.randomUUID().toString());
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            out.add("Credentials", credentials);
            out.add("IdentityId", in.get("IdentityId"));
        } else
            return awsError("InvalidParameterException", "Unknown call or missing parameter: " + target);
        return new Reply(200, "application/x-amz-json-1.1", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** An S3 object PUT, path style (bucket/key), signed with a key Cognito handed out. */
    private Reply putObject(HttpExchange ex, String bucketAndKey, byte[] body) throws IOException {
        Matcher m = ACCESS_KEY.matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        // Only the access key id in Authorization is checked; the signature and session token are
        // not. S3 rejects a request whose signature doesn't match.
        if (!m.find() || !accessKeys.contains(m.group(1)))
            return new Reply(403, "application/xml", "<Error><Code>InvalidAccessKeyId</Code></Error>".getBytes(StandardCharsets.UTF_8));
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        objects.put(bucketAndKey, new Reply(200, type == null ? "application/octet-stream" : type, body));
        Reply reply = new Reply(200, "text/plain", new byte[0]);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(body))
                hex.append(String.format("%02x", b));
            reply.etag = "\"" + hex + "\"";
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return reply;
    }

    private Reply albumPage(JsonObject collection) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(collection.get("caption"))).append("</title></head><body><h1>")
                .append(escape(collection.get("caption"))).append("</h1><ul>\n");
        for (JsonElement uuid : collection.getAsJsonArray("images")) {
            JsonObject image = images.get(uuid.getAsString());
            html.append("<li><a href=\"").append(escape(image.get("url"))).append("\"><img src=\"")
                    .append(escape(image.get("url"))).append("\" width=\"200\"></a> ")
                    .append(escape(image.get("caption"))).append(" ").append(escape(image.get("address")))
                    .append("</li>\n");
        }
        html.append("</ul></body></html>");
        return new Reply(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The Authorization: Token <token> user, or null. */
    private String tokenUser(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Token ") ? tokens.get(auth.substring(6)) : null;
    }

    private static Reply error(int code, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("detail", detail);
        return new Reply(code, o);
    }

    private static Reply awsError(String type, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("__type", type);
        o.addProperty("message", message);
        return new Reply(400, "application/x-amz-json-1.1", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonObject json(byte[] body) {
        if (body.length == 0)
            throw new BadRequest("no body");
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> form(byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return fields;
    }

    private static String escape(JsonElement value) {
        String s = value == null || value.isJsonNull() ? "" : value.getAsString();
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
