package payconfig;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the pay-configuration server, which can't be had here. On 127.0.0.1 it answers
 * POST /Api/GetGameConfigInfoV4.aspx with the JSON of a file (payconfig.json beside this one),
 * adding "sessionid" (the posted sessid, else a new id) and "myArea" (the posted areaname,
 * else the file's).
 */
public class PayConfigServer {

    public static HttpServer start(int port, final String file) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/Api/GetGameConfigInfoV4.aspx", exchange -> answer(exchange, file));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, String file) throws IOException {
        byte[] body;
        int code = 200;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new IllegalArgumentException("POST only");
            }
            Map<String, String> form = parseForm(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject config = new JSONObject(
                    new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            String sessid = form.get("sessid");
            config.put("sessionid", sessid == null || sessid.isEmpty() ? UUID.randomUUID().toString() : sessid);
            String area = form.get("areaname");
            if (area != null && !area.isEmpty()) {
                config.put("myArea", area);
            }
            body = config.toString().getBytes(StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | JSONException e) {
            code = 400;
            body = e.toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("pay-configuration stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }
}
