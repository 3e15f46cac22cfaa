/*
 * Stand-in for the check-face server, which can't be had here: an HTTP server on 127.0.0.1 that
 * reads the form LivenessRequest posts and answers JSON in CheckFaceResult's shape, computed from
 * what was posted. Start it with: java stubs/server/checkface/CheckFaceServer.java 8090
 */
package checkface;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CheckFaceServer {
    /** The form of each request received, in order. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public CheckFaceServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                if (field.length == 2) form.put(field[0], URLDecoder.decode(field[1], StandardCharsets.UTF_8));
            }
            requests.add(form);
            String answer = answer(form);
            System.out.println(form.get("checkType") + " errCode=" + form.get("errCode") + " labels=" + form.get("actions") + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static String answer(Map<String, String> form) {
        String token = form.get("token");
        if (token == null || token.isEmpty()) return json("1", "缺少token", null);
        if ("livingIdenFail".equals(form.get("checkType"))) return json("0", "已记录", null);
        if (!"checkFace".equals(form.get("checkType"))) return json("2", "未知的checkType", null);
        return json("0", "成功", "{\"result\":\"" + holdsTogether(form) + "\",\"token\":" + quote(token)
                + ",\"extInfo\":" + quote(form.get("ext")) + "}");
    }

    /** A delta, and one Base64 image that decodes for each label. */
    static boolean holdsTogether(Map<String, String> form) {
        String delta = form.get("delta"), labels = form.get("actions"), images = form.get("images");
        if (delta == null || delta.isEmpty() || labels == null || images == null) return false;
        String[] imageList = images.split(",");
        if (imageList.length != labels.split(",").length) return false;
        try {
            for (String image : imageList) {
                if (Base64.getDecoder().decode(image).length == 0) return false;
            }
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    static String json(String code, String message, String data) {
        return "{\"returnCode\":" + quote(code) + ",\"returnMessage\":" + quote(message)
                + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws IOException {
        CheckFaceServer server = new CheckFaceServer(Integer.parseInt(args[0]));
        System.out.println("check-face server on http://127.0.0.1:" + server.port() + "/");
    }
}
