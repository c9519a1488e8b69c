package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the servers the app names, on one loopback HTTP server. The app's URLs stay as
 * written: start() points the JVM's http.proxyHost/http.proxyPort at this server, which answers
 * by the request's host:
 *   updates.example      the files of stubs/data (or put()), by the last part of the path
 *   api.qingyunke.com    /api.php: a chat reply made from msg; an empty msg gets result 1
 *   aip.baidubce.com     the recognition service: /oauth/2.0/token hands out a token for the
 *                        keys; /rest/2.0/face/v3/detect and /rest/2.0/image-classify/v1/gesture
 *                        look at the base64 BMP picture and see its main colour: red is happy /
 *                        Thumb_up, green sad / Fist, blue neutral / Ok, anything else nothing.
 */
public class LoopbackServer {
    private static final File DATA = new File("stubs/data");
    private final Map<String, byte[]> files = new HashMap<>();
    private HttpServer server;
    /** The last access token handed out. */
    private String issued;

    public LoopbackServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves content under that file name instead of the file of stubs/data. */
    public void put(String name, byte[] content) {
        files.put(name, content);
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        Map<String, String> query = parseQuery(uri.getRawQuery());
        try {
            if ("updates.example".equals(host)) {
                serveFile(exchange, uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1));
            } else if ("api.qingyunke.com".equals(host)) {
                String msg = query.getOrDefault("msg", "").trim();
                JSONObject answer = new JSONObject().put("result", msg.isEmpty() ? 1 : 0)
                        .put("content", msg.isEmpty() ? "" : "You said: " + msg);
                send(exchange, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if ("aip.baidubce.com".equals(host)) {
                send(exchange, 200, recognise(uri.getPath(), query, readBody(exchange)).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serveFile(HttpExchange exchange, String name) throws IOException {
        byte[] content = files.get(name);
        File file = new File(DATA, name);
        if (content == null && file.isFile()) {
            content = Files.readAllBytes(file.toPath());
        }
        send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content);
    }

    private static String token(String key, String secret) {
        // The token is a hash of the keys, so the same keys always get the same token, and the
        // expires_in sent back is never checked here, while the real service's tokens lapse after
        // expires_in seconds.
        return "24." + Integer.toHexString((key + ":" + secret).hashCode());
    }

    private JSONObject recognise(String path, Map<String, String> query, String body) throws JSONException {
        if (path.endsWith("/oauth/2.0/token")) {
            String key = query.getOrDefault("client_id", "");
            String secret = query.getOrDefault("client_secret", "");
            if (key.isEmpty() || secret.isEmpty()) {
                return new JSONObject().put("error", "invalid_client");
            }
            issued = token(key, secret);
            return new JSONObject().put("access_token", issued).put("expires_in", 2592000);
        }
        if (issued == null || !issued.equals(query.get("access_token"))) {
            return new JSONObject().put("error_code", 110).put("error_msg", "Access token invalid or no longer valid");
        }
        // face_field is never read, so emotion comes back on every request, while the real face
        // detection returns emotion only when face_field asks for it.
        if (path.endsWith("/face/v3/detect")) {
            // image_type is ignored and the image must be a 24-bit BMP, while the real service
            // reads image_type, also takes JPG and PNG, and finds faces rather than colours.
            Picture picture = Picture.fromBmp(Base64.getDecoder().decode(new JSONObject(body).getString("image")));
            String[] emotions = {"happy", "sad", "neutral"};
            int colour = picture.mainColour();
            if (colour < 0) {
                return new JSONObject().put("error_code", 222202).put("error_msg", "pic not has face");
            }
            JSONObject face = new JSONObject()
                    .put("emotion", new JSONObject().put("type", emotions[colour]).put("probability", 0.9))
                    .put("location", picture.location(colour));
            return new JSONObject().put("error_code", 0).put("result",
                    new JSONObject().put("face_num", 1).put("face_list", new JSONArray().put(face)));
        }
        if (path.endsWith("/image-classify/v1/gesture")) {
            Picture picture = Picture.fromBmp(Base64.getDecoder().decode(parseQuery(body).get("image")));
            String[] gestures = {"Thumb_up", "Fist", "Ok"};
            int colour = picture.mainColour();
            JSONArray result = new JSONArray();
            if (colour >= 0) {
                // Each hit carries only classname and probability, while the real gesture service
                // also gives the box of each hand as left, top, width and height.
                result.put(new JSONObject().put("classname", gestures[colour]).put("probability", 0.9));
            }
            return new JSONObject().put("result_num", result.length()).put("result", result);
        }
        return new JSONObject().put("error_code", 3).put("error_msg", "Unsupported openapi method");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) {
            return values;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A decoded 24-bit BMP picture. */
    static class Picture {
        final int width;
        final int height;
        final int[][] rgb;

        private Picture(int width, int height) {
            this.width = width;
            this.height = height;
            rgb = new int[width * height][];
        }

        static Picture fromBmp(byte[] bmp) {
            int offset = readInt(bmp, 10);
            int width = readInt(bmp, 18);
            int height = readInt(bmp, 22);
            int rowSize = (width * 3 + 3) & ~3;
            Picture picture = new Picture(width, height);
            for (int y = 0; y < height; y++) {
                int row = offset + (height - 1 - y) * rowSize;
                for (int x = 0; x < width; x++) {
                    int p = row + x * 3;
                    picture.rgb[y * width + x] = new int[]{bmp[p + 2] & 0xFF, bmp[p + 1] & 0xFF, bmp[p] & 0xFF};
                }
            }
            return picture;
        }

        private static int readInt(byte[] data, int offset) {
            return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                    | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
        }

        /** 0 red, 1 green, 2 blue: the channel that dominates a pixel, or -1. */
        private static int dominant(int[] pixel) {
            for (int c = 0; c < 3; c++) {
                if (pixel[c] > 100 && pixel[c] > 2 * pixel[(c + 1) % 3] && pixel[c] > 2 * pixel[(c + 2) % 3]) {
                    return c;
                }
            }
            return -1;
        }

        /** The colour that dominates most pixels, if it covers a tenth of the picture. */
        int mainColour() {
            int[] counts = new int[3];
            for (int[] pixel : rgb) {
                int c = dominant(pixel);
                if (c >= 0) {
                    counts[c]++;
                }
            }
            int best = 0;
            for (int c = 1; c < 3; c++) {
                if (counts[c] > counts[best]) {
                    best = c;
                }
            }
            return counts[best] * 10 >= rgb.length ? best : -1;
        }

        /** The bounding box of the pixels of that colour. */
        JSONObject location(int colour) throws JSONException {
            int left = width, top = height, right = -1, bottom = -1;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (dominant(rgb[y * width + x]) == colour) {
                        left = Math.min(left, x);
                        right = Math.max(right, x);
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            return new JSONObject().put("left", left).put("top", top)
                    .put("width", right - left + 1).put("height", bottom - top + 1);
        }
    }
}
