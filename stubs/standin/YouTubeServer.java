package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the YouTube Data API v3 at https://www.googleapis.com/youtube/v3/ (client
 * unnamed/YoutubeApiClient, reader unnamed/YoutubeEntryParser): videos?chart=mostPopular (most
 * viewed first) and search?q= (videos whose title, channel or description hold every word of q)
 * over a video list kept in memory. Both need a non-empty key; maxResults is honoured. Thumbnails
 * (default 120x90, medium 320x180, high 480x360) are plain PNGs served from this host too.
 */
public final class YouTubeServer implements HttpHandler {
    public static final String HOST = "www.googleapis.com";
    private static final String THUMBNAILS = "/youtube/standin/thumbnails/";

    private static final class Video {
        String id;
        String title;
        String channel;
        String description;
        int seconds;
        long views;
    }

    private static final List<Video> VIDEOS = new ArrayList<Video>();
    private static final Map<String, int[]> SIZES = Map.of("default.png", new int[] {120, 90},
            "medium.png", new int[] {320, 180}, "high.png", new int[] {480, 360});

    static {
        addVideo("q3XbV2mSuCk", "Sled dogs race across the frozen lake", "Winter Trails",
                "A team of sled dogs on a morning run over the ice.", 254, 920000);
        addVideo("Lm7pT0aWc2E", "How to make fresh pasta at home", "Kitchen Corner",
                "Flour, eggs and ten minutes: tagliatelle by hand.", 512, 610000);
        addVideo("Ht4nZr8QxYo", "Ten minute morning yoga", "Calm Moves",
                "A gentle stretch routine to start the day.", 600, 1300000);
        addVideo("Bd1kC6vRe9M", "Street piano in the train station", "City Sounds",
                "A traveller sits down at the public piano and plays.", 187, 2450000);
        addVideo("Wx5sJ2nLp4A", "Building a wooden sled", "Workshop Weekly",
                "From planks to a finished sled in one weekend.", 845, 98000);
        addVideo("Pf8gU3hTy6N", "Cat meets a robot vacuum", "Funny Pets",
                "The cat is not impressed.", 63, 5100000);
    }

    private YouTubeServer() {
    }

    public static void register() {
        StandInHttp.register(HOST, new YouTubeServer());
    }

    /** Adds a video to the list; views order the most popular chart. */
    public static synchronized void addVideo(String id, String title, String channel, String description, int seconds,
            long views) {
        Video video = new Video();
        video.id = id;
        video.title = title;
        video.channel = channel;
        video.description = description;
        video.seconds = seconds;
        video.views = views;
        VIDEOS.add(video);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(THUMBNAILS)) {
            thumbnail(exchange, path.substring(THUMBNAILS.length()));
            return;
        }
        Map<String, String> query = MagicWordsServer.query(exchange.getRequestURI().getRawQuery());
        String key = query.get("key");
        if (!path.equals("/youtube/v3/videos") && !path.equals("/youtube/v3/search")) {
            error(exchange, 404, "Not Found");
        } else if (key == null || key.trim().isEmpty()) {
            error(exchange, 403, "The request is missing a valid API key.");
        } else if (path.endsWith("/videos") && !"mostPopular".equals(query.get("chart"))) {
            error(exchange, 400, "Only chart=mostPopular is served here.");
        } else {
            int max = 5;
            try {
                max = Math.max(0, Math.min(50, Integer.parseInt(query.getOrDefault("maxResults", "5"))));
            } catch (NumberFormatException e) {
                error(exchange, 400, "Invalid value for maxResults.");
                return;
            }
            boolean search = path.endsWith("/search");
            List<Video> found = search ? search(query.getOrDefault("q", "")) : mostPopular();
            JsonArray items = new JsonArray();
            for (Video video : found.subList(0, Math.min(max, found.size()))) {
                items.add(item(video, search));
            }
            JsonObject pageInfo = new JsonObject();
            pageInfo.addProperty("totalResults", found.size());
            pageInfo.addProperty("resultsPerPage", max);
            JsonObject result = new JsonObject();
            result.addProperty("kind", search ? "youtube#searchListResponse" : "youtube#videoListResponse");
            result.add("pageInfo", pageInfo);
            result.add("items", items);
            StandInHttp.reply(exchange, 200, "application/json; charset=UTF-8", result.toString());
        }
    }

    private static synchronized List<Video> mostPopular() {
        List<Video> videos = new ArrayList<Video>(VIDEOS);
        videos.sort((a, b) -> Long.compare(b.views, a.views));
        return videos;
    }

    private static synchronized List<Video> search(String q) {
        List<Video> videos = new ArrayList<Video>();
        String[] words = q.toLowerCase(Locale.ROOT).trim().split("\\s+");
        for (Video video : VIDEOS) {
            String text = (video.title + " " + video.channel + " " + video.description).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all) {
                videos.add(video);
            }
        }
        return videos;
    }

    private static JsonObject item(Video video, boolean search) {
        JsonObject item = new JsonObject();
        JsonObject snippet = new JsonObject();
        snippet.addProperty("title", video.title);
        snippet.addProperty("channelTitle", video.channel);
        snippet.addProperty("description", video.description);
        JsonObject thumbnails = new JsonObject();
        for (String name : new String[] {"default", "medium", "high"}) {
            thumbnails.add(name, thumbnail(video, name));
        }
        snippet.add("thumbnails", thumbnails);
        if (search) {
            JsonObject id = new JsonObject();
            id.addProperty("kind", "youtube#video");
            id.addProperty("videoId", video.id);
            item.addProperty("kind", "youtube#searchResult");
            item.add("id", id);
        } else {
            JsonObject details = new JsonObject();
            details.addProperty("duration", "PT" + (video.seconds / 60) + "M" + (video.seconds % 60) + "S");
            item.addProperty("kind", "youtube#video");
            item.addProperty("id", video.id);
            item.add("contentDetails", details);
        }
        item.add("snippet", snippet);
        return item;
    }

    private static JsonObject thumbnail(Video video, String name) {
        JsonObject thumbnail = new JsonObject();
        thumbnail.addProperty("url", "https://" + HOST + THUMBNAILS + video.id + "/" + name + ".png");
        thumbnail.addProperty("width", SIZES.get(name + ".png")[0]);
        thumbnail.addProperty("height", SIZES.get(name + ".png")[1]);
        return thumbnail;
    }

    /** Serves {videoId}/{default|medium|high}.png: a plain picture in a colour taken from the id. */
    private static void thumbnail(HttpExchange exchange, String name) throws IOException {
        String[] parts = name.split("/");
        int[] size = parts.length != 2 ? null : SIZES.get(parts[1]);
        boolean known = false;
        synchronized (YouTubeServer.class) {
            for (Video video : VIDEOS) {
                known |= video.id.equals(parts[0]);
            }
        }
        if (size == null || !known) {
            StandInHttp.reply(exchange, 404, "text/plain", "no such thumbnail");
        } else {
            StandInHttp.reply(exchange, 200, "image/png", png(size[0], size[1], parts[0].hashCode() & 0xffffff));
        }
    }

    /** A PNG of one colour with a lighter band across its middle. */
    static byte[] png(int width, int height, int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflate.write(0);
                int c = Math.abs(y - height / 2) < height / 8 ? rgb | 0x808080 : rgb;
                for (int x = 0; x < width; x++) {
                    deflate.write(new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c});
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(typeBytes);
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject result = new JsonObject();
        result.add("error", error);
        StandInHttp.reply(exchange, code, "application/json; charset=UTF-8", result.toString());
    }
}
