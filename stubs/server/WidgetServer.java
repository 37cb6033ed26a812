// Stand-in for the app's server, which cannot be had here. JDK and Gson; run it with
//   java -cp <gson jar> stubs/server/WidgetServer.java <port> <data folder>
// It serves only the two requests the Android code makes, from <data folder>:
//   GET /api/user/widget  (headers Authorization: <token>, fh): the token's latest entry in
//       widget.json, as {"code", "message", "data": {"user", "media_id", "type", "message",
//       "updated_at"}}; an unknown or missing token gets 401 and no data.
//   GET <path of imgUrl>/<Base64 of {"bucket", "key", "edits": {"resize": {"fit", "width",
//       "height"}}}>: <data folder>/<bucket>/<key> scaled to cover width x height, keeping its
//       aspect ("fit outside"), as PNG; a missing file gets 404.
// widget.json: {"entries": [{"token", "user": {...}, "media_id", "type", "message", "updated_at"}]}.
// An "updated_at" written as a string with a sign ("-600000") is that many ms from now.
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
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
import java.util.Base64;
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

    private void widget(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        String fh = exchange.getRequestHeaders().getFirst("fh");
        JsonObject latest = null;
        JsonObject file = JsonParser.parseString(Files.readString(data.resolve("widget.json"))).getAsJsonObject();
        for (JsonElement item : file.getAsJsonArray("entries")) {
            JsonObject entry = item.getAsJsonObject();
            if (token != null && entry.has("token") && token.equals(entry.get("token").getAsString())
                    && (latest == null || time(entry.get("updated_at")) > time(latest.get("updated_at")))) {
                latest = entry;
            }
        }
        System.out.println("GET /api/user/widget fh=" + fh + (latest == null ? " -> 401" : " -> " + latest.get("media_id")));
        if (latest == null) {
            json(exchange, 401, "{\"code\":401,\"message\":\"unknown token\"}");
            return;
        }
        JsonObject reply = new JsonObject();
        for (String name : new String[] {"user", "media_id", "type", "message"}) {
            reply.add(name, latest.get(name));
        }
        reply.addProperty("updated_at", time(latest.get("updated_at")));
        JsonObject body = new JsonObject();
        body.addProperty("code", 0);
        body.addProperty("message", "ok");
        body.add("data", reply);
        json(exchange, 200, body.toString());
    }

    private static long time(JsonElement value) {
        String text = value.getAsString();
        if (value.getAsJsonPrimitive().isString() && (text.startsWith("-") || text.startsWith("+"))) {
            return System.currentTimeMillis() + Long.parseLong(text);
        }
        return value.getAsLong();
    }

    /** The Base64 text is the rest of the path after one of its slashes: the first that decodes. */
    private void image(HttpExchange exchange, String path) throws IOException {
        JsonObject request = null;
        for (int slash = path.indexOf('/'); slash >= 0 && request == null; slash = path.indexOf('/', slash + 1)) {
            try {
                String text = new String(Base64.getDecoder().decode(path.substring(slash + 1)), StandardCharsets.UTF_8);
                if (text.startsWith("{")) request = JsonParser.parseString(text).getAsJsonObject();
            } catch (IllegalArgumentException | JsonParseException notBase64) {
                // try the next slash
            }
        }
        if (request == null) throw new IllegalArgumentException("no image request in " + path);
        JsonObject resize = request.getAsJsonObject("edits").getAsJsonObject("resize");
        Path file = data.resolve(request.get("bucket").getAsString()).resolve(request.get("key").getAsString()).normalize();
        System.out.println("GET image " + file);
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage source = ImageIO.read(file.toFile());
        int width = resize.get("width").getAsInt();
        int height = resize.get("height").getAsInt();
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
}
