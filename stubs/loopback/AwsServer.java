// A stand-in replacement, on loopback, for Amazon Cognito Identity, Mobile Analytics and Pinpoint, which can't be had here.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves cognito-identity.*, mobileanalytics.* and pinpoint.* on 127.0.0.3:443 over HTTPS.
 * Identity calls hand out random temporary keys; signed calls are checked with AWS Signature
 * Version 4 against those keys, and what they carry is kept for tests to inspect.
 */
public final class AwsServer {
    private static final class Key {
        final String secret, token;
        final long expiresSeconds;
        boolean expired;
        Key(String secret, String token, long expiresSeconds) { this.secret = secret; this.token = token; this.expiresSeconds = expiresSeconds; }
    }

    private static final Pattern AUTH = Pattern.compile(
            "AWS4-HMAC-SHA256\\s+Credential=([^/,\\s]+)/((\\d{8})/([^/,\\s]+)/([^/,\\s]+)/aws4_request)"
            + "\\s*,\\s*SignedHeaders=([^,\\s]+)\\s*,\\s*Signature=([0-9a-f]{64})");
    private static final Pattern ENDPOINT = Pattern.compile("/v1/apps/([^/]+)/endpoints/([^/]+)");
    private static final SecureRandom random = new SecureRandom();

    private HttpsServer server;
    private final Map<String, String> identityPools = new LinkedHashMap<>(); // identity id -> pool id
    private final Map<String, Key> keys = new HashMap<>();                    // access key id -> key
    private final List<String> events = new ArrayList<>();
    private final List<String> endpoints = new ArrayList<>();
    private int rejected = 0;

    public static AwsServer start() throws Exception {
        AwsServer s = new AwsServer();
        s.server = Https.serve("127.0.0.3", s::handle);
        return s;
    }

    public void stop() {
        Https.stop(server);
    }

    /** Serves again after stop(), with the identities and keys handed out before. */
    public void restart() throws Exception {
        server = Https.serve("127.0.0.3", this::handle);
    }

    public synchronized List<String> identities() { return new ArrayList<>(identityPools.keySet()); }
    public synchronized List<String> events() { return new ArrayList<>(events); }
    public synchronized List<String> endpoints() { return new ArrayList<>(endpoints); }
    public synchronized int rejected() { return rejected; }
    public synchronized void expireKeys() { for (Key k : keys.values()) k.expired = true; }

    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getRawPath();
            String host = String.valueOf(ex.getRequestHeaders().getFirst("host"));
            String target = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-target"));
            Matcher ep = ENDPOINT.matcher(path);
            if (method.equals("POST") && path.equals("/") && host.startsWith("cognito-identity.")
                    && target.equals("AWSCognitoIdentityService.GetId")) {
                getId(ex, host, new String(body, StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/") && host.startsWith("cognito-identity.")
                    && target.equals("AWSCognitoIdentityService.GetCredentialsForIdentity")) {
                getCredentials(ex, new String(body, StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/2014-06-05/events") && host.startsWith("mobileanalytics.")) {
                signed(ex, "mobileanalytics", body, null);
            } else if (method.equals("PUT") && ep.matches() && host.startsWith("pinpoint.")) {
                signed(ex, "mobiletargeting", body, ep.group(1) + "/" + ep.group(2));
            } else {
                Https.send(ex, 404, "{\"message\":\"Not found: " + method + " " + path + "\"}");
            }
        } catch (Exception e) {
            try { Https.send(ex, 500, "{\"message\":\"" + e.getClass().getSimpleName() + "\"}"); } catch (Exception ignored) { }
        } finally {
            ex.close();
        }
    }

    private void getId(HttpExchange ex, String host, String body) throws Exception {
        // Any non-empty pool id is accepted without a lookup, whereas Cognito answers
        // ResourceNotFoundException for a pool that does not exist.
        String pool = jsonString(body, "IdentityPoolId");
        if (pool == null || pool.isEmpty()) {
            Https.send(ex, 400, "{\"__type\":\"InvalidParameterException\",\"message\":\"IdentityPoolId is required\"}");
            return;
        }
        String region = pool.contains(":") ? pool.substring(0, pool.indexOf(':')) : host.split("\\.")[1];
        String id = region + ":" + UUID.randomUUID();
        synchronized (this) { identityPools.put(id, pool); }
        Https.send(ex, 200, "{\"IdentityId\":\"" + id + "\"}");
    }

    private void getCredentials(HttpExchange ex, String body) throws Exception {
        String id = jsonString(body, "IdentityId");
        String akid = "ASIA" + hex(randomBytes(8)).toUpperCase();
        String secret = Base64.getEncoder().encodeToString(randomBytes(30));
        String token = Base64.getEncoder().encodeToString(randomBytes(96));
        long expires = System.currentTimeMillis() / 1000 + 3600;
        synchronized (this) {
            if (id == null || !identityPools.containsKey(id)) {
                id = null;
            } else {
                keys.put(akid, new Key(secret, token, expires));
            }
        }
        if (id == null) {
            Https.send(ex, 400, "{\"__type\":\"ResourceNotFoundException\",\"message\":\"Identity not found\"}");
            return;
        }
        Https.send(ex, 200, "{\"Credentials\":{\"AccessKeyId\":\"" + akid + "\",\"SecretKey\":\"" + secret
                + "\",\"SessionToken\":\"" + token + "\",\"Expiration\":" + expires + "},\"IdentityId\":\"" + id + "\"}");
    }

    private void signed(HttpExchange ex, String service, byte[] body, String endpoint) throws Exception {
        String problem = checkSignature(ex, service, body);
        if (problem != null) {
            synchronized (this) { rejected++; }
            Https.send(ex, 403, "{\"__type\":\"AccessDeniedException\",\"message\":\"" + problem + "\"}");
            return;
        }
        String text = new String(body, StandardCharsets.UTF_8);
        if (endpoint != null) {
            synchronized (this) { endpoints.add(endpoint + " " + text); }
            Https.send(ex, 200, "{\"MessageBody\":{\"Message\":\"Accepted\",\"RequestID\":\"" + UUID.randomUUID() + "\"}}");
            return;
        }
        List<String> split = splitEvents(text);
        if (split == null) {
            Https.send(ex, 400, "{\"__type\":\"BadRequestException\",\"message\":\"No events array\"}");
            return;
        }
        synchronized (this) { events.addAll(split); }
        Https.send(ex, 202, "");
    }

    /** Returns null when the request is properly signed with a live key, else why not. */
    private String checkSignature(HttpExchange ex, String service, byte[] body) throws Exception {
        Matcher m = AUTH.matcher(String.valueOf(ex.getRequestHeaders().getFirst("authorization")).trim());
        if (!m.matches()) return "Missing or malformed Authorization header";
        String akid = m.group(1), scope = m.group(2), date = m.group(3), region = m.group(4);
        String signedHeaders = m.group(6);
        String amzDate = ex.getRequestHeaders().getFirst("x-amz-date");
        if (!m.group(5).equals(service)) return "Credential should be scoped to correct service: '" + service + "'";
        // Only the day is compared; AWS also rejects an x-amz-date more than fifteen minutes from
        // its own clock, which is never checked here.
        if (amzDate == null || !amzDate.startsWith(date)) return "Date in Credential scope does not match x-amz-date";
        Key key;
        synchronized (this) { key = keys.get(akid); }
        if (key == null) return "The security token included in the request is invalid";
        if (key.expired || System.currentTimeMillis() / 1000 >= key.expiresSeconds) return "The security token included in the request is expired";
        if (!key.token.equals(ex.getRequestHeaders().getFirst("x-amz-security-token"))) return "The security token included in the request is invalid";
        List<String> names = List.of(signedHeaders.split(";"));
        if (!names.contains("host") || !names.contains("x-amz-date")) return "host and x-amz-date must be signed";

        // The canonical query string is always empty here, even when the request has one, whereas
        // SigV4 puts the sorted, encoded query parameters on this line.
        StringBuilder canonical = new StringBuilder(ex.getRequestMethod()).append('\n')
                .append(ex.getRequestURI().getRawPath()).append('\n')
                .append('\n');
        for (String name : names) {
            String value = ex.getRequestHeaders().getFirst(name);
            if (value == null) return "Signed header missing: " + name;
            // The server reads header bytes as ISO-8859-1; the client signed them as UTF-8.
            value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            // Values go in as received, without the trimming and collapsing of inner spaces that
            // SigV4 applies to canonical header values.
            canonical.append(name.toLowerCase()).append(':').append(value).append('\n');
        }
        canonical.append('\n').append(signedHeaders).append('\n').append(hex(sha256(body)));
        String toSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n"
                + hex(sha256(canonical.toString().getBytes(StandardCharsets.UTF_8)));
        byte[] k = ("AWS4" + key.secret).getBytes(StandardCharsets.UTF_8);
        for (String part : new String[] {date, region, service, "aws4_request"}) k = hmac(k, part);
        String expected = hex(hmac(k, toSign));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII), m.group(7).getBytes(StandardCharsets.US_ASCII))) {
            return "The request signature we calculated does not match the signature you provided";
        }
        return null;
    }

    /** Splits {"events":[{...},{...}]} into the text of each event object, or null if there is no array. */
    static List<String> splitEvents(String body) {
        Matcher m = Pattern.compile("\"events\"\\s*:\\s*\\[").matcher(body);
        if (!m.find()) return null;
        List<String> out = new ArrayList<>();
        int depth = 0, start = -1;
        boolean inString = false, escaped = false;
        for (int i = m.end(); i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString) {
                if (escaped) escaped = false;
                else if (c == '\\') escaped = true;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                if (depth++ == 0) start = i;
            } else if (c == '}') {
                if (--depth == 0) out.add(body.substring(start, i + 1));
                if (depth < 0) return null;
            } else if (c == ']' && depth == 0) {
                return out;
            }
        }
        return null;
    }

    private static String jsonString(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] randomBytes(int n) { byte[] b = new byte[n]; random.nextBytes(b); return b; }

    private static byte[] sha256(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        return sb.toString();
    }
}
