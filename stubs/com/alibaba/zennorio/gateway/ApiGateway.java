/*
 * Stand-in for the cloud-game API gateway (a server, not reachable here): a small HTTP server on
 * 127.0.0.1 that checks each request's MD5 signature against the secret it was given for the
 * AccessKey, answers Result-Status 2203 with its own Timestamp when the request's Timestamp is more
 * than 15 minutes from its clock, and otherwise echoes method, path and parameters as JSON.
 */
package com.alibaba.zennorio.gateway;

import com.alibaba.fastjson.JSONObject;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

/**
 * Speaks just enough HTTP/1.1 for the plugin's requests: one request per connection, header names
 * sent as written.
 */
public class ApiGateway {

    public static final long MAX_SKEW_MILLIS = 15 * 60 * 1000L;

    private final ServerSocket server;
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private volatile long clockOffset;

    private ApiGateway(ServerSocket server) {
        this.server = server;
    }

    public static ApiGateway start() throws IOException {
        ApiGateway gateway = new ApiGateway(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        Thread acceptor = new Thread(gateway::serve, "api-gateway");
        acceptor.setDaemon(true);
        acceptor.start();
        return gateway;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void addSecret(String accessKey, String secret) {
        secrets.put(accessKey, secret);
    }

    public void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                handle(socket);
            } catch (IOException e) {
                // closed, or the client went away: next connection
            }
        }
    }

    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String[] requestLine = in.readLine().split(" ");
        String method = requestLine[0];
        String target = requestLine[1];
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : null;
        if ("POST".equals(method)) {
            char[] body = new char[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
            int read = 0;
            while (read < body.length) {
                read += in.read(body, read, body.length - read);
            }
            query = new String(body);
        }
        Map<String, String> params = parse(query);
        String secret = secrets.get(String.valueOf(headers.get("AccessKey")));
        long now = System.currentTimeMillis() + clockOffset;
        JSONObject body = new JSONObject();
        String status = "200 OK";
        String extraHeaders = "";
        if (secret == null || !sign(secret, method, params, headers).equals(headers.get("Signature"))) {
            status = "403 Forbidden";
            body.put("error", "SignatureDoesNotMatch");
        } else if (isSkewed(headers.get("Timestamp"), now)) {
            extraHeaders = "Result-Status: 2203\r\nTimestamp: " + format().format(new Date(now)) + "\r\n";
            body.put("error", "TimestampExpired");
        } else {
            body.put("method", method);
            body.put("path", path);
            body.put("params", params);
        }
        byte[] out = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        OutputStream os = socket.getOutputStream();
        os.write(("HTTP/1.1 " + status + "\r\n" + extraHeaders + "Content-Type: application/json\r\n"
                + "Content-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        os.write(out);
        os.flush();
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
    private static String sign(String secret, String method, Map<String, String> params, Map<String, String> headers) {
        Map<String, String> signed = new TreeMap<>(params);
        for (String name : new String[]{"SignatureMethod", "SignatureNonce", "SignatureVersion", "AccessKey",
                "Timestamp", "X-Cgw-Accountid", "X-Cgw-Systeminfo"}) {
            String value = headers.get(name);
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
