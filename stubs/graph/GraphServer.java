/*
 * Stand-in for Facebook's Graph API servers (a sign-in service, not rebuilt here): a small HTTPS
 * server on this machine with one user. It answers what the plug-in's jobs send through the SDK:
 * GET me, POST me/feed and me/photos, me/permissions, and the batch POST that the SDK sends after a
 * publish-permission login; anything else gets a Graph error. Its certificate is the one in the
 * javax.net.ssl.keyStore that the build makes.
 */
package graph;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

public class GraphServer {

    private final String userId, userName;
    /** The tokens that the login page handed out, and every permission the user has granted. */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> granted = new CopyOnWriteArraySet<String>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final HttpsServer server;

    /**
     * What was posted, oldest first: the path under "path", then each field; a photo's bytes are
     * the byte[] under "picture".
     */
    public final List<Map<String, Object>> posts = new CopyOnWriteArrayList<Map<String, Object>>();

    public GraphServer(String userId, String userName) throws Exception {
        this.userId = userId;
        this.userName = userName;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A new token, as the login page hands it out when the user grants these permissions. */
    public String issueToken(String... permissions) {
        String token = "token" + nextId.getAndIncrement();
        tokens.add(token);
        granted.addAll(Arrays.asList(permissions));
        return token;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            respond(exchange);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange exchange) throws Exception {
        Map<String, Object> params = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] bytes = readAll(exchange.getRequestBody());
        if (bytes.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(bytes)));
        }
        String body = new String(bytes, StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
        } else if (!body.isEmpty()) {
            params.putAll(parseQuery(body));
        }
        String path = path(exchange.getRequestURI().getPath());
        String answer;
        int status = 200;
        if (path.isEmpty() && params.containsKey("batch")) {
            answer = batch(new JSONArray((String) params.get("batch")), (String) params.get("access_token"));
        } else {
            JSONObject json = answer(exchange.getRequestMethod(), path, params);
            status = status(json);
            answer = json.toString();
        }
        bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers each part of a batch as its own request would be answered. */
    private String batch(JSONArray parts, String batchToken) throws Exception {
        JSONArray answers = new JSONArray();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.getJSONObject(i);
            String[] url = part.getString("relative_url").split("\\?", 2);
            Map<String, Object> params = parseQuery(url.length > 1 ? url[1] : null);
            if (!params.containsKey("access_token")) {
                params.put("access_token", batchToken);
            }
            JSONObject answer = answer(part.optString("method", "GET"), path(url[0]), params);
            answers.put(new JSONObject().put("code", status(answer)).put("body", answer.toString()));
        }
        return answers.toString();
    }

    private JSONObject answer(String method, String path, Map<String, Object> params) throws Exception {
        // Any token issued since the server started passes, whatever its expires_in, unlike Graph,
        // which rejects expired tokens.
        if (!tokens.contains(params.get("access_token"))) {
            return error(190, "OAuthException", "Invalid OAuth access token.");
        }
        if (method.equals("GET") && path.equals("me")) {
            return new JSONObject().put("id", userId).put("name", userName);
        }
        if (method.equals("GET") && path.equals("me/permissions")) {
            JSONArray data = new JSONArray();
            for (String permission : granted) {
                data.put(new JSONObject().put("permission", permission).put("status", "granted"));
            }
            return new JSONObject().put("data", data);
        }
        // Stored without checking that publish_actions was granted, unlike Graph, which required
        // it for posting to these paths.
        if (method.equals("POST") && (path.equals("me/feed") || path.equals("me/photos"))) {
            Map<String, Object> post = new LinkedHashMap<String, Object>();
            post.put("path", path);
            post.putAll(params);
            post.remove("access_token");
            posts.add(post);
            return new JSONObject().put("id", userId + "_" + nextId.getAndIncrement());
        }
        return error(100, "GraphMethodException", "Unsupported " + method + " request to " + path);
    }

    /** The Graph path, without the leading slash and API version. */
    private static String path(String url) {
        return url.replaceFirst("^/?(v[0-9.]+)?/?", "");
    }

    private static int status(JSONObject answer) {
        return answer.has("error") ? 400 : 200;
    }

    private static JSONObject error(int code, String type, String message) throws Exception {
        return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
    }

    private static Map<String, Object> parseQuery(String query) throws IOException {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] nameValue = pair.split("=", 2);
                params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
                        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    /** Reads each part of a multipart body; a part sent with a filename keeps its bytes. */
    private static void parseMultipart(String body, String boundary, Map<String, Object> params) {
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            String headers = split < 0 ? "" : part.substring(0, split);
            Matcher matcher = name.matcher(headers);
            if (!matcher.find()) {
                continue;
            }
            byte[] value = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            boolean file = headers.contains("filename=");
            params.put(matcher.group(1), file ? value : new String(value, StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
