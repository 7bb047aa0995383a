/*
 * Stand-in for the app's server, Aliyun OSS and Qiniu (none to be had here): one JDK HttpServer on
 * 127.0.0.1, on a free port, doing their work for this app. The API (all POST, answers
 * {"code":0,"message":"ok","result":..}): v1/oss/token makes fresh credentials with a future
 * expiry (epoch seconds), its own address as OSS end point and a signed Qiniu upload token;
 * result/piano/record/ and result/piano/reading keep each body saved; v1/model/getNewModel names
 * the served model file with its md5. Beside it: GET of the files a run serves, OSS PUT
 * /<bucket>/<key> (keeps the body, ETag = its md5) and Qiniu's multipart POST / (keeps the file
 * part under its key, answers its Qiniu hash). Uploads are checked against the credentials it
 * issued; a run can make either storage fail and read all it kept.
 */
package com.lanlatro.aipeilian.stand_in;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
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
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Backend {

    private final SecureRandom random = new SecureRandom();
    private final String ossBucket = "oss-" + randomHex(4);
    private final String qiniuBucket = "qiniu-" + randomHex(4);
    private final String qiniuAccessKey = randomHex(10);
    private final byte[] qiniuSecretKey = randomHex(20).getBytes(StandardCharsets.UTF_8);

    /**
     * accessKeyId -> securityToken of every OSS credential handed out.
     */
    private final Map<String, String> issuedOss = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> downloads = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> apiCalls = new ConcurrentHashMap<>();
    private final Map<String, byte[]> ossObjects = new ConcurrentHashMap<>();
    private final Map<String, byte[]> qiniuObjects = new ConcurrentHashMap<>();
    private final List<String> records = new ArrayList<>();
    private final List<String> readings = new ArrayList<>();

    private volatile int platForm = 2;
    private volatile long tokenSeconds = 3600;
    private volatile boolean ossFailing;
    private volatile boolean qiniuFailing;
    private volatile String modelPath;
    /**
     * When set, getNewModel names this version instead of the served model's md5.
     */
    private volatile String modelVersion;
    private volatile String lastJwtToken;

    private HttpServer server;
    private String baseUrl;

    /**
     * Returns the base URL, "http://127.0.0.1:PORT/".
     */
    public synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * The platForm the token names: 1 uploads to Qiniu first, anything else to OSS first.
     */
    public void setPlatForm(int platForm) {
        this.platForm = platForm;
    }

    public void setTokenSeconds(long tokenSeconds) {
        this.tokenSeconds = tokenSeconds;
    }

    public void setOssFailing(boolean ossFailing) {
        this.ossFailing = ossFailing;
    }

    public void setQiniuFailing(boolean qiniuFailing) {
        this.qiniuFailing = qiniuFailing;
    }

    /**
     * Serves bytes at GET /path; returns the file's URL (call after start).
     */
    public String serveFile(String path, byte[] bytes) {
        String name = path.startsWith("/") ? path.substring(1) : path;
        files.put(name, bytes.clone());
        downloads.put(name, new AtomicInteger());
        return baseUrl + name;
    }

    /**
     * Serves the model and names it in getNewModel; until then getNewModel answers code 1.
     */
    public String serveModel(String path, byte[] bytes) {
        String url = serveFile(path, bytes);
        modelPath = path.startsWith("/") ? path.substring(1) : path;
        return url;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public int downloadCount(String path) {
        AtomicInteger count = downloads.get(path.startsWith("/") ? path.substring(1) : path);
        return count == null ? 0 : count.get();
    }

    /**
     * Calls made to an API path, given without slashes at either end ("v1/oss/token").
     */
    public int callCount(String apiPath) {
        AtomicInteger count = apiCalls.get(apiPath);
        return count == null ? 0 : count.get();
    }

    public String getLastJwtToken() {
        return lastJwtToken;
    }

    public List<String> getRecords() {
        synchronized (records) {
            return new ArrayList<>(records);
        }
    }

    public List<String> getReadings() {
        synchronized (readings) {
            return new ArrayList<>(readings);
        }
    }

    public String getOssBucket() {
        return ossBucket;
    }

    public String getQiniuBucket() {
        return qiniuBucket;
    }

    /**
     * Objects stored through OSS, by "bucket/key".
     */
    public Map<String, byte[]> getOssObjects() {
        return new HashMap<>(ossObjects);
    }

    /**
     * Files stored through Qiniu, by key.
     */
    public Map<String, byte[]> getQiniuObjects() {
        return new HashMap<>(qiniuObjects);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if ("PUT".equals(method)) {
                handleOss(exchange, path, body);
            } else if ("POST".equals(method) && "/".equals(path)) {
                handleQiniu(exchange, body);
            } else if ("POST".equals(method)) {
                handleApi(exchange, trimSlashes(path), body);
            } else if ("GET".equals(method)) {
                handleFile(exchange, trimSlashes(path));
            } else {
                send(exchange, 405, null, new byte[0]);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void handleApi(HttpExchange exchange, String path, byte[] body) throws IOException {
        apiCalls.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        lastJwtToken = exchange.getRequestHeaders().getFirst("Jwt-Token");
        String text = new String(body, StandardCharsets.UTF_8);
        JsonElement result;
        switch (path) {
            case "v1/oss/token":
                result = issueToken();
                break;
            case "result/piano/record":
                result = keep(records, text);
                break;
            case "result/piano/reading":
                result = keep(readings, text);
                break;
            case "v1/model/getNewModel":
                String model = modelPath;
                if (model == null) {
                    answer(exchange, 1, "no model", JsonNull.INSTANCE);
                    return;
                }
                JsonObject info = new JsonObject();
                info.addProperty("modelUrl", baseUrl + model);
                info.addProperty("modelVersion", modelVersion != null ? modelVersion : hex(digest("MD5", files.get(model))));
                result = info;
                break;
            default:
                send(exchange, 404, null, new byte[0]);
                return;
        }
        answer(exchange, 0, "ok", result);
    }

    /**
     * Fresh OSS credentials and a Qiniu token, both good for tokenSeconds, under the bean's
     * field names.
     */
    private JsonObject issueToken() {
        long expiration = System.currentTimeMillis() / 1000 + tokenSeconds;
        String accessKeyId = "STS." + randomHex(8);
        String accessKeySecret = randomHex(15);
        String securityToken = randomHex(32);
        issuedOss.put(accessKeyId, securityToken);
        String endPoint = baseUrl.substring(0, baseUrl.length() - 1);

        JsonObject policy = new JsonObject();
        policy.addProperty("scope", qiniuBucket);
        policy.addProperty("deadline", expiration);
        String encodedPolicy = urlSafe(policy.toString().getBytes(StandardCharsets.UTF_8));

        JsonObject token = new JsonObject();
        token.addProperty("platForm", platForm);
        token.addProperty("expiration", expiration);
        token.addProperty("ossBucket", ossBucket);
        token.addProperty("endPoint", endPoint);
        token.addProperty("accessKeyId", accessKeyId);
        token.addProperty("accessKeySecret", accessKeySecret);
        token.addProperty("securityToken", securityToken);
        token.addProperty("qiniuBucket", qiniuBucket);
        token.addProperty("qiniuToken", qiniuAccessKey + ":" + urlSafe(hmacSha1(encodedPolicy)) + ":" + encodedPolicy);
        return token;
    }

    private JsonElement keep(List<String> list, String text) {
        int id;
        synchronized (list) {
            list.add(text);
            id = list.size();
        }
        JsonObject saved = new JsonObject();
        saved.addProperty("id", id);
        saved.add("saved", text.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(text));
        return saved;
    }

    private void handleFile(HttpExchange exchange, String path) throws IOException {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        downloads.get(path).incrementAndGet();
        send(exchange, 200, "application/octet-stream", bytes);
    }

    /**
     * Path-style PUT /<bucket>/<key> whose Authorization ("OSS keyId:signature") names a key it
     * issued, carrying that key's security token (the signature is not checked); a Content-MD5, when sent, must match the body.
     */
    private void handleOss(HttpExchange exchange, String path, byte[] body) throws IOException {
        String requestId = randomHex(12).toUpperCase();
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        if (ossFailing) {
            ossError(exchange, 500, "InternalError", "storage set to fail", requestId);
            return;
        }
        int slash = path.indexOf('/', 1);
        String bucket = slash > 0 ? path.substring(1, slash) : "";
        String key = slash > 0 ? path.substring(slash + 1) : "";
        // A PUT to the bucket root, which OSS treats as creating a bucket, gets 404 NoSuchBucket
        // here, as does any bucket other than the one this server issued.
        if (!ossBucket.equals(bucket) || key.isEmpty()) {
            ossError(exchange, 404, "NoSuchBucket", "no bucket " + bucket, requestId);
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String keyId = authorization != null && authorization.startsWith("OSS ") && authorization.indexOf(':') > 4
                ? authorization.substring(4, authorization.indexOf(':')) : "";
        // Issued credentials never expire here, whatever tokenSeconds gave as their expiration,
        // unlike OSS, which refuses STS credentials once they have expired.
        String securityToken = issuedOss.get(keyId);
        if (securityToken == null || !securityToken.equals(exchange.getRequestHeaders().getFirst("x-oss-security-token"))) {
            ossError(exchange, 403, "InvalidAccessKeyId", "unknown access key " + keyId, requestId);
            return;
        }
        byte[] md5 = digest("MD5", body);
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            ossError(exchange, 400, "InvalidDigest", "Content-MD5 does not match", requestId);
            return;
        }
        ossObjects.put(bucket + "/" + key, body);
        exchange.getResponseHeaders().set("ETag", "\"" + hex(md5).toUpperCase() + "\"");
        send(exchange, 200, null, new byte[0]);
    }

    private void ossError(HttpExchange exchange, int status, String code, String message, String requestId) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>";
        send(exchange, status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Form upload: fields token, key, file and optionally crc32. The token must carry this
     * server's signature, name its bucket and not be past its deadline; the crc32, when sent,
     * must match the file. Without a key the file is kept under its hash.
     */
    private void handleQiniu(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("X-Reqid", randomHex(12));
        if (qiniuFailing) {
            qiniuAnswer(exchange, 500, "error", "storage set to fail");
            return;
        }
        Map<String, byte[]> parts = parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        byte[] file = parts.get("file");
        String token = parts.containsKey("token") ? new String(parts.get("token"), StandardCharsets.UTF_8) : "";
        String[] pieces = token.split(":");
        if (pieces.length != 3 || !qiniuAccessKey.equals(pieces[0]) || !urlSafe(hmacSha1(pieces[2])).equals(pieces[1])) {
            qiniuAnswer(exchange, 401, "error", "bad token");
            return;
        }
        JsonObject policy = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(pieces[2]), StandardCharsets.UTF_8)).getAsJsonObject();
        String scope = policy.get("scope").getAsString();
        // Only the bucket part of the scope is compared, so a token scoped as "bucket:key" accepts
        // uploads under any key here, while Qiniu allows only that key.
        if (!qiniuBucket.equals(scope.split(":")[0]) || policy.get("deadline").getAsLong() < System.currentTimeMillis() / 1000) {
            qiniuAnswer(exchange, 401, "error", "token out of scope or expired");
            return;
        }
        if (file == null) {
            qiniuAnswer(exchange, 400, "error", "no file");
            return;
        }
        if (parts.containsKey("crc32")) {
            CRC32 crc = new CRC32();
            crc.update(file);
            if (!String.valueOf(crc.getValue()).equals(new String(parts.get("crc32"), StandardCharsets.UTF_8).trim())) {
                qiniuAnswer(exchange, 406, "error", "crc32 not match");
                return;
            }
        }
        String hash = qiniuHash(file);
        String key = parts.containsKey("key") ? new String(parts.get("key"), StandardCharsets.UTF_8) : hash;
        qiniuObjects.put(key, file);
        JsonObject answer = new JsonObject();
        answer.addProperty("hash", hash);
        answer.addProperty("key", key);
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void qiniuAnswer(HttpExchange exchange, int status, String name, String value) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty(name, value);
        send(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Qiniu's content hash: 0x16 and the SHA-1 of a file up to 4 MB; above, 0x96 and the SHA-1 of
     * its 4 MB blocks' SHA-1s; URL-safe Base64.
     */
    private static String qiniuHash(byte[] data) {
        int block = 4 * 1024 * 1024;
        byte[] sha;
        byte prefix;
        if (data.length <= block) {
            prefix = 0x16;
            sha = digest("SHA-1", data);
        } else {
            prefix = (byte) 0x96;
            ByteArrayOutputStream blocks = new ByteArrayOutputStream();
            for (int from = 0; from < data.length; from += block) {
                byte[] one = digest("SHA-1", Arrays.copyOfRange(data, from, Math.min(data.length, from + block)));
                blocks.write(one, 0, one.length);
            }
            sha = digest("SHA-1", blocks.toByteArray());
        }
        byte[] hash = new byte[sha.length + 1];
        hash[0] = prefix;
        System.arraycopy(sha, 0, hash, 1, sha.length);
        return urlSafe(hash);
    }

    /**
     * multipart/form-data parts by name (the file part's bytes as sent).
     */
    private static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        Map<String, byte[]> parts = new HashMap<>();
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // The first delimiter has no line break before it.
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos < 0) {
            return parts;
        }
        pos += delimiter.length - 2;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next));
            }
            pos = next + delimiter.length;
        }
        return parts;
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

    private void answer(HttpExchange exchange, int code, String message, JsonElement result) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.add("result", result);
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    private static String trimSlashes(String path) {
        int from = 0;
        int to = path.length();
        while (from < to && path.charAt(from) == '/') {
            from++;
        }
        while (to > from && path.charAt(to - 1) == '/') {
            to--;
        }
        return path.substring(from, to);
    }

    private byte[] hmacSha1(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(qiniuSecretKey, "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String urlSafe(byte[] data) {
        return Base64.getUrlEncoder().encodeToString(data);
    }

    private static String hex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte b : data) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }
}
