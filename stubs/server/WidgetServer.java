// Stand-in for the app's server, which cannot be had here. Plain JDK; run it with
//   java stubs/server/WidgetServer.java <port> <data folder>
// It serves only the two requests the Android code makes, from <data folder>:
//   GET /api/user/widget  (headers Authorization: <token>, fh): the token's latest entry in
//       widget.json, as {"code", "message", "data": {"user", "media_id", "type", "message",
//       "updated_at"}}; an unknown or missing token gets 401 and no data.
//   GET <path of imgUrl>/<Base64 of {"bucket", "key", "edits": {"resize": {"fit", "width",
//       "height"}}}>: <data folder>/<bucket>/<key> scaled to cover width x height, keeping its
//       aspect ("fit outside"), as PNG; a missing file gets 404.
// widget.json: {"entries": [{"token", "user": {...}, "media_id", "type", "message", "updated_at"}]}.
// An "updated_at" written as a string with a sign ("-600000") is that many ms from now.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class WidgetServer {
    private final Path data;

    WidgetServer(Path data) {
        this.data = data.toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        WidgetServer server = new WidgetServer(Path.of(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("WidgetServer on 127.0.0.1:" + args[0] + ", data " + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/api/user/widget")) {
                widget(exchange);
            } else {
                image(exchange, path);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void widget(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String fh = exchange.getRequestHeaders().getFirst("fh");
        Map<String, Object> latest = null;
        Map<String, Object> file = (Map<String, Object>) new Json(Files.readString(data.resolve("widget.json"))).value();
        for (Object item : (List<Object>) file.get("entries")) {
            Map<String, Object> entry = (Map<String, Object>) item;
            if (token != null && token.equals(entry.get("token"))
                    && (latest == null || time(entry.get("updated_at")) > time(latest.get("updated_at")))) {
                latest = entry;
            }
        }
        System.out.println("GET /api/user/widget fh=" + fh + (latest == null ? " -> 401" : " -> " + latest.get("media_id")));
        if (latest == null) {
            json(exchange, 401, "{\"code\":401,\"message\":\"unknown token\"}");
            return;
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("user", latest.get("user"));
        reply.put("media_id", latest.get("media_id"));
        reply.put("type", latest.get("type"));
        reply.put("message", latest.get("message"));
        reply.put("updated_at", time(latest.get("updated_at")));
        json(exchange, 200, "{\"code\":0,\"message\":\"ok\",\"data\":" + Json.write(reply) + "}");
    }

    private static long time(Object value) {
        if (value instanceof String text && (text.startsWith("-") || text.startsWith("+"))) {
            return System.currentTimeMillis() + Long.parseLong(text);
        }
        return value instanceof Number number ? number.longValue() : Long.parseLong((String) value);
    }

    /** The Base64 text is the rest of the path after one of its slashes: the first that decodes. */
    @SuppressWarnings("unchecked")
    private void image(HttpExchange exchange, String path) throws IOException {
        Map<String, Object> request = null;
        for (int slash = path.indexOf('/'); slash >= 0 && request == null; slash = path.indexOf('/', slash + 1)) {
            try {
                String text = new String(Base64.getDecoder().decode(path.substring(slash + 1)), StandardCharsets.UTF_8);
                if (text.startsWith("{")) request = (Map<String, Object>) new Json(text).value();
            } catch (IllegalArgumentException notBase64) {
                // try the next slash
            }
        }
        if (request == null) throw new IllegalArgumentException("no image request in " + path);
        Map<String, Object> resize = (Map<String, Object>) ((Map<String, Object>) request.get("edits")).get("resize");
        Path file = data.resolve((String) request.get("bucket")).resolve((String) request.get("key")).normalize();
        System.out.println("GET image " + file);
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage source = ImageIO.read(file.toFile());
        int width = ((Number) resize.get("width")).intValue();
        int height = ((Number) resize.get("height")).intValue();
        double scale = Math.max((double) width / source.getWidth(), (double) height / source.getHeight());
        int w = (int) Math.ceil(source.getWidth() * scale);
        int h = (int) Math.ceil(source.getHeight() * scale);
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void json(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A small JSON reader and writer: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String text;
        private int at;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                skip();
                if (text.charAt(at) == '}') { at++; return map; }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != '}') throw new IllegalArgumentException("bad JSON object at " + at);
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                skip();
                if (text.charAt(at) == ']') { at++; return list; }
                do {
                    list.add(value());
                    skip();
                } while (text.charAt(at++) == ',');
                if (text.charAt(at - 1) != ']') throw new IllegalArgumentException("bad JSON array at " + at);
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("bad JSON value at " + at);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c = text.charAt(at++); c != '"'; c = text.charAt(at++)) {
                if (c == '\\') {
                    char e = text.charAt(at++);
                    switch (e) {
                        case 'n' -> out.append('\n');
                        case 't' -> out.append('\t');
                        case 'r' -> out.append('\r');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                        default -> out.append(e);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (text.charAt(at++) != c) throw new IllegalArgumentException("expected " + c + " at " + (at - 1));
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value == null || value instanceof Boolean || value instanceof Number) return String.valueOf(value);
            if (value instanceof Map<?, ?> map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) map).entrySet()) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(e.getKey())).append(':').append(write(e.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List<?> list) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : list) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(item));
                }
                return out.append(']').toString();
            }
            StringBuilder out = new StringBuilder("\"");
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
    }
}
