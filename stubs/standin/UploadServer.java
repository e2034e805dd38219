package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the messaging server's media store (https://upload.messaging.example, the upload_url
 * and object_url that GET system/upload/url hands out, client unnamed/AttachmentApi): an upload URL
 * is the object's URL plus a one-object upload ticket; PUT with the ticket keeps the bytes and their
 * Content-Type, GET (or HEAD) at the object URL serves them back. The video transcoder of the
 * messaging server keeps its output here too.
 */
public final class UploadServer implements HttpHandler {
    public static final String HOST = "upload.messaging.example";
    static final String BASE = "https://" + HOST + "/o/";

    private static final Map<String, String> TICKETS = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> TYPES = new ConcurrentHashMap<String, String>();
    private static final Map<String, byte[]> OBJECTS = new ConcurrentHashMap<String, byte[]>();

    /** A new object name: {upload_url, object_url}. */
    static String[] newUpload(String extension, String contentType) {
        String name = UUID.randomUUID() + (extension == null || extension.isEmpty() ? "" : "." + extension);
        String ticket = UUID.randomUUID().toString().replace("-", "");
        TICKETS.put(name, ticket);
        TYPES.put(name, contentType);
        return new String[] {BASE + name + "?upload=" + ticket, BASE + name};
    }

    /** The bytes kept for an upload or object URL of this host, or null. */
    public static byte[] bytes(String url) {
        String name = nameOf(url);
        return name == null ? null : OBJECTS.get(name);
    }

    /** Keeps bytes under a new object name; gives its object URL. */
    public static String store(String extension, String contentType, byte[] data) {
        String name = UUID.randomUUID() + "." + extension;
        TYPES.put(name, contentType);
        OBJECTS.put(name, data);
        return BASE + name;
    }

    /**
     * "Transcodes" an uploaded video: keeps it again as video/mp4 with a still picture beside it (this
     * stand-in decodes no video, so the picture is a plain PNG frame). Gives {video url, thumbnail url}, or
     * null when nothing was uploaded at the URL.
     */
    static String[] transcode(String mediaUrl) {
        byte[] video = bytes(mediaUrl);
        if (video == null) {
            return null;
        }
        return new String[] {store("mp4", "video/mp4", video), store("png", "image/png", plainFrame(320, 240))};
    }

    /** A dark grey PNG picture (8-bit RGB, one IDAT chunk). */
    static byte[] plainFrame(int width, int height) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
                byte[] row = new byte[1 + width * 3];
                java.util.Arrays.fill(row, (byte) 0x40);
                row[0] = 0;                                  // filter type none
                for (int y = 0; y < height; y++) {
                    deflate.write(row);
                }
            }
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream ihdr = new DataOutputStream(header);
            ihdr.writeInt(width);
            ihdr.writeInt(height);
            ihdr.write(new byte[] {8, 2, 0, 0, 0});          // 8 bits, RGB, deflate, no filter, no interlace
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.writeInt(data.length);
        out.write(name);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    static void clear() {
        TICKETS.clear();
        TYPES.clear();
        OBJECTS.clear();
    }

    private static String nameOf(String url) {
        try {
            URI uri = URI.create(url);
            String path = uri.getPath();
            if (!HOST.equalsIgnoreCase(uri.getHost()) || path == null || !path.startsWith("/o/")) {
                return null;
            }
            return path.substring(3);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith("/o/") ? path.substring(3) : "";
        String method = exchange.getRequestMethod();
        if (method.equals("PUT")) {
            String query = exchange.getRequestURI().getQuery();
            String ticket = TICKETS.get(name);
            if (ticket == null || query == null || !query.equals("upload=" + ticket)) {
                StandInHttp.reply(exchange, 403, "text/plain", "no upload ticket for " + name);
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null) {
                TYPES.put(name, type);
            }
            OBJECTS.put(name, StandInHttp.body(exchange));
            StandInHttp.reply(exchange, 200, "application/json", "{\"status\":\"ok\"}");
        } else if (method.equals("GET") || method.equals("HEAD")) {
            byte[] data = OBJECTS.get(name);
            if (data == null) {
                StandInHttp.reply(exchange, 404, "text/plain", "no object " + name);
            } else {
                String type = TYPES.get(name);
                StandInHttp.reply(exchange, 200, type == null ? "application/octet-stream" : type, data);
            }
        } else {
            StandInHttp.reply(exchange, 405, "text/plain", method + " not allowed");
        }
    }
}
