/*
 * Stand-in for the cloud-game API gateway (a server, not reachable here): a small HTTP server on
 * 127.0.0.1 that checks each request's MD5 signature against the secret it was given for the
 * AccessKey, answers Result-Status 2203 with its own Timestamp when the request's Timestamp is more
 * than 15 minutes from its clock, and otherwise echoes method, path and parameters as JSON.
 */
package com.alibaba.zennorio.gateway;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class ApiGateway {

    public static final long MAX_SKEW_MILLIS = 15 * 60 * 1000L;

    private final HttpServer server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private volatile long clockOffset;

    private ApiGateway(HttpServer server) {
        this.server = server;
    }

    public static ApiGateway start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ApiGateway gateway = new ApiGateway(server);
        server.createContext("/", gateway::handle);
        server.start();
        return gateway;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addSecret(String accessKey, String secret) {
        secrets.put(accessKey, secret);
    }

    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String query = "POST".equals(method)
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        Headers headers = exchange.getRequestHeaders();
        String secret = secrets.get(String.valueOf(headers.getFirst("AccessKey")));
        long now = System.currentTimeMillis() + clockOffset;
        JSONObject body = new JSONObject();
        int status = 200;
        if (secret == null || !sign(secret, method, params, headers).equals(headers.getFirst("Signature"))) {
            status = 403;
            body.put("error", "SignatureDoesNotMatch");
        } else if (isSkewed(headers.getFirst("Timestamp"), now)) {
            exchange.getResponseHeaders().add("Result-Status", "2203");
            exchange.getResponseHeaders().add("Timestamp", format().format(new Date(now)));
            body.put("error", "TimestampExpired");
        } else {
            body.put("method", method);
            body.put("path", exchange.getRequestURI().getPath());
            body.put("params", params);
        }
        byte[] out = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new TreeMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * MD5 of "secret&" + method + "&%2F&" + the encoded, sorted "key=value" list of the parameters
     * and the signed headers.
     */
    private static String sign(String secret, String method, Map<String, String> params, Headers headers) {
        Map<String, String> signed = new TreeMap<>(params);
        for (String name : new String[]{"SignatureMethod", "SignatureNonce", "SignatureVersion", "AccessKey",
                "Timestamp", "X-Cgw-Accountid", "X-Cgw-Systeminfo"}) {
            String value = headers.getFirst(name);
            if (value != null && !value.isEmpty()) {
                signed.put(name, value);
            }
        }
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> entry : signed.entrySet()) {
            pairs.add(entry.getKey() + "=" + encode(entry.getValue()));
        }
        String input = method + "&" + encode("/") + "&" + encode(String.join("&", pairs));
        return DigestUtils.md5Hex(secret + "&" + input);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static boolean isSkewed(String timestamp, long now) {
        try {
            return Math.abs(format().parse(timestamp).getTime() - now) > MAX_SKEW_MILLIS;
        } catch (Exception e) {
            return true;
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }
}
