package gcsstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32C;

/**
 * STAND-IN for Google Cloud Storage, for the tests only: no machine here reaches Google and no
 * registry serves a GCS server. A small in-memory server of the GCS JSON API on 127.0.0.1, written
 * from what GCPStorageClient sends, answering only those calls: the OAuth token exchange of a
 * service account, object metadata, media download with Range, list with prefix, delimiter, page
 * size and page token, resumable upload, rewrite with the ifGenerationMatch precondition, and
 * delete. Any bucket name is taken as an existing bucket.
 */
public final class GcsStandInServer implements AutoCloseable {
    private static final Pattern OBJECT_PATH = Pattern.compile("/(?:download/)?storage/v1/b/([^/]+)/o/([^/]+)");
    private static final Pattern LIST_PATH = Pattern.compile("/storage/v1/b/([^/]+)/o");
    private static final Pattern UPLOAD_PATH = Pattern.compile("/upload/storage/v1/b/([^/]+)/o");
    private static final Pattern REWRITE_PATH = Pattern.compile("/storage/v1/b/([^/]+)/o/([^/]+)/rewriteTo/b/([^/]+)/o/([^/]+)");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:(\\d+)-(\\d+)|\\*)/(\\d+|\\*)");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    /** Objects by "bucket/name", in name order as GCS lists them. */
    private final NavigableMap<String, StoredObject> objects = new ConcurrentSkipListMap<>();
    private final Map<String, ResumableUpload> uploads = new ConcurrentHashMap<>();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final AtomicLong lastGeneration = new AtomicLong(System.currentTimeMillis() * 1000);

    private record StoredObject(String bucket, String name, byte[] data, long generation, Instant updated) {
    }

    private record ResumableUpload(String bucket, String name, ByteArrayOutputStream data) {
    }

    private GcsStandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    public static GcsStandInServer start() throws IOException {
        return new GcsStandInServer();
    }

    /**
     * @return the root URL of the server, e.g. "http://127.0.0.1:40123"
     */
    public String getHost() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (path.equals("/token")) {
                issueToken(exchange);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !accessTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                sendError(exchange, 401, "Unknown access token");
                return;
            }
            Matcher matcher;
            if ((matcher = REWRITE_PATH.matcher(path)).matches() && method.equals("POST")) {
                rewrite(exchange, query, decode(matcher.group(1)), decode(matcher.group(2)),
                        decode(matcher.group(3)), decode(matcher.group(4)));
            } else if ((matcher = UPLOAD_PATH.matcher(path)).matches()) {
                if (method.equals("POST")) {
                    startUpload(exchange, query, decode(matcher.group(1)));
                } else {
                    continueUpload(exchange, query.get("upload_id"));
                }
            } else if ((matcher = LIST_PATH.matcher(path)).matches()) {
                list(exchange, query, decode(matcher.group(1)));
            } else if ((matcher = OBJECT_PATH.matcher(path)).matches()) {
                String key = decode(matcher.group(1)) + "/" + decode(matcher.group(2));
                StoredObject object = objects.get(key);
                if (object == null || (query.containsKey("generation") && Long.parseLong(query.get("generation")) != object.generation())) {
                    sendError(exchange, 404, "No such object: " + key);
                } else if (method.equals("DELETE")) {
                    objects.remove(key);
                    exchange.sendResponseHeaders(204, -1);
                } else if ("media".equals(query.get("alt"))) {
                    sendMedia(exchange, object);
                } else {
                    sendJson(exchange, 200, toJson(object));
                }
            } else {
                sendError(exchange, 404, "Not served by this stand-in: " + method + " " + path);
            }
        }
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (!"urn:ietf:params:oauth:grant-type:jwt-bearer".equals(form.get("grant_type")) || form.get("assertion") == null) {
            sendError(exchange, 400, "invalid_grant");
            return;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        JsonObject json = new JsonObject();
        json.addProperty("access_token", token);
        json.addProperty("token_type", "Bearer");
        json.addProperty("expires_in", 3600);
        sendJson(exchange, 200, json);
    }

    private void startUpload(HttpExchange exchange, Map<String, String> query, String bucket) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = query.get("name");
        if (name == null && body.length > 0) {
            name = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString();
        }
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, new ResumableUpload(bucket, name, new ByteArrayOutputStream()));
        exchange.getResponseHeaders().add("Location", getHost() + "/upload/storage/v1/b/" + bucket + "/o?uploadType=resumable&upload_id=" + uploadId);
        exchange.sendResponseHeaders(200, -1);
    }

    /**
     * Takes one chunk, "Content-Range: bytes first-last/total" (total "*" while unknown), or a
     * status query, "bytes *&#47;*". The upload ends when the total is known and reached.
     */
    private void continueUpload(HttpExchange exchange, String uploadId) throws IOException {
        ResumableUpload upload = uploadId == null ? null : uploads.get(uploadId);
        if (upload == null) {
            sendError(exchange, 404, "No such upload: " + uploadId);
            return;
        }
        byte[] chunk = exchange.getRequestBody().readAllBytes();
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        Matcher range = CONTENT_RANGE.matcher(contentRange == null ? "bytes */*" : contentRange);
        if (!range.matches()) {
            sendError(exchange, 400, "Bad Content-Range: " + contentRange);
            return;
        }
        synchronized (upload) {
            ByteArrayOutputStream data = upload.data();
            if (range.group(1) != null) {
                if (Integer.parseInt(range.group(1)) != data.size()) {
                    sendError(exchange, 400, "Chunk does not start at the " + data.size() + " bytes received");
                    return;
                }
                data.write(chunk);
            }
            if (!range.group(3).equals("*") && Long.parseLong(range.group(3)) == data.size()) {
                uploads.remove(uploadId);
                sendJson(exchange, 200, toJson(store(upload.bucket(), upload.name(), data.toByteArray())));
                return;
            }
            if (data.size() > 0) {
                exchange.getResponseHeaders().add("Range", "bytes=0-" + (data.size() - 1));
            }
            exchange.sendResponseHeaders(308, -1);
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query, String bucket) throws IOException {
        String prefix = query.getOrDefault("prefix", "");
        String delimiter = query.get("delimiter");
        int pageSize = Integer.parseInt(query.getOrDefault("maxResults", "1000"));
        String pageToken = query.getOrDefault("pageToken", "");
        // Objects and prefixes share one name order; the page token is the last name returned.
        NavigableMap<String, StoredObject> entries = new ConcurrentSkipListMap<>();
        for (StoredObject object : objects.tailMap(bucket + "/" + prefix).values()) {
            if (!object.bucket().equals(bucket) || !object.name().startsWith(prefix)) {
                break;
            }
            int delimiterAt = delimiter == null ? -1 : object.name().indexOf(delimiter, prefix.length());
            String entryName = delimiterAt < 0 ? object.name() : object.name().substring(0, delimiterAt + delimiter.length());
            entries.put(entryName, delimiterAt < 0 ? object : new StoredObject(bucket, entryName, null, 0, null));
        }
        JsonArray items = new JsonArray();
        JsonArray prefixes = new JsonArray();
        JsonObject json = new JsonObject();
        json.addProperty("kind", "storage#objects");
        int count = 0;
        for (StoredObject entry : entries.tailMap(pageToken, false).values()) {
            if (count++ == pageSize) {
                json.addProperty("nextPageToken", entries.lowerKey(entry.name()));
                break;
            }
            if (entry.data() == null) {
                prefixes.add(entry.name());
            } else {
                items.add(toJson(entry));
            }
        }
        json.add("items", items);
        json.add("prefixes", prefixes);
        sendJson(exchange, 200, json);
    }

    private void rewrite(HttpExchange exchange, Map<String, String> query, String sourceBucket, String sourceName,
            String targetBucket, String targetName) throws IOException {
        StoredObject source = objects.get(sourceBucket + "/" + sourceName);
        if (source == null) {
            sendError(exchange, 404, "No such object: " + sourceBucket + "/" + sourceName);
            return;
        }
        synchronized (objects) {
            StoredObject target = objects.get(targetBucket + "/" + targetName);
            String generationMatch = query.get("ifGenerationMatch");
            if (generationMatch != null && Long.parseLong(generationMatch) != (target == null ? 0 : target.generation())) {
                sendError(exchange, 412, "Precondition Failed");
                return;
            }
            StoredObject copy = store(targetBucket, targetName, source.data());
            JsonObject json = new JsonObject();
            json.addProperty("kind", "storage#rewriteResponse");
            json.addProperty("totalBytesRewritten", String.valueOf(copy.data().length));
            json.addProperty("objectSize", String.valueOf(copy.data().length));
            json.addProperty("done", true);
            json.add("resource", toJson(copy));
            sendJson(exchange, 200, json);
        }
    }

    private StoredObject store(String bucket, String name, byte[] data) {
        StoredObject object = new StoredObject(bucket, name, data, lastGeneration.incrementAndGet(), Instant.now());
        objects.put(bucket + "/" + name, object);
        return object;
    }

    private void sendMedia(HttpExchange exchange, StoredObject object) throws IOException {
        byte[] data = object.data();
        exchange.getResponseHeaders().add("x-goog-generation", String.valueOf(object.generation()));
        exchange.getResponseHeaders().add("x-goog-stored-content-length", String.valueOf(data.length));
        exchange.getResponseHeaders().add("x-goog-hash", "crc32c=" + crc32c(data) + ",md5=" + md5(data));
        String rangeHeader = exchange.getRequestHeaders().getFirst("Range");
        Matcher range = RANGE.matcher(rangeHeader == null ? "" : rangeHeader);
        if (!range.matches()) {
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            exchange.getResponseBody().write(data);
            return;
        }
        int first = Integer.parseInt(range.group(1));
        if (first >= data.length) {
            exchange.getResponseHeaders().add("Content-Range", "bytes */" + data.length);
            exchange.sendResponseHeaders(416, -1);
            return;
        }
        int last = range.group(2).isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(range.group(2)), data.length - 1);
        exchange.getResponseHeaders().add("Content-Range", "bytes " + first + "-" + last + "/" + data.length);
        exchange.sendResponseHeaders(206, last - first + 1);
        exchange.getResponseBody().write(data, first, last - first + 1);
    }

    private static JsonObject toJson(StoredObject object) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "storage#object");
        json.addProperty("id", object.bucket() + "/" + object.name() + "/" + object.generation());
        json.addProperty("bucket", object.bucket());
        json.addProperty("name", object.name());
        json.addProperty("generation", String.valueOf(object.generation()));
        json.addProperty("metageneration", "1");
        json.addProperty("contentType", "application/octet-stream");
        json.addProperty("size", String.valueOf(object.data().length));
        json.addProperty("md5Hash", md5(object.data()));
        json.addProperty("crc32c", crc32c(object.data()));
        json.addProperty("etag", Long.toHexString(object.generation()));
        json.addProperty("timeCreated", object.updated().toString());
        json.addProperty("updated", object.updated().toString());
        return json;
    }

    private static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The CRC32C as GCS gives it: base64 of the four bytes, most significant first. */
    private static String crc32c(byte[] data) {
        CRC32C crc = new CRC32C();
        crc.update(data);
        long value = crc.getValue();
        return Base64.getEncoder().encodeToString(new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
    }

    private static void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", status);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(exchange, status, json);
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
            }
        }
        return query;
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
