package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the magic-words server (meta-data idtm_mw_server_url, client unnamed/MatchRequest):
 * GET {base}/magicwords/magicwords?msg=&message_id=&api_key=... finds the words of its word list in
 * the message and answers {message_id, matches:[{match, app_descr, index:[start, end]}]}, where
 * app_descr is the JSON of the linked Poppers stand-in app (PoppersServer) and start/end are code
 * point offsets, end exclusive (ChatAdapter.linkifyMatches). A word is a word or phrase matched
 * whole, ignoring case; each is linked to one Poppers app.
 */
public final class MagicWordsServer implements HttpHandler {
    public static final String HOST = "mw.messaging.example";

    /** Word or phrase (lower case) to the id of a PoppersServer app. */
    private static final Map<String, String> WORDS = new LinkedHashMap<String, String>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    static {
        addWord("poll", "poll");
        addWord("vote", "poll");
        addWord("dice", "dice");
        addWord("roll the dice", "dice");
        addWord("checklist", "checklist");
        addWord("shopping list", "checklist");
    }

    private MagicWordsServer() {
    }

    public static void register() {
        StandInHttp.register(HOST, new MagicWordsServer());
    }

    /** Links a word or phrase to a Poppers app (PoppersServer.addApp). */
    public static synchronized void addWord(String word, String appId) {
        WORDS.put(word.trim().toLowerCase(Locale.ROOT), appId);
    }

    public static synchronized void removeWord(String word) {
        WORDS.remove(word.trim().toLowerCase(Locale.ROOT));
    }

    /** The matches of a message, as the server answers them. */
    public static JsonArray match(String msg) {
        Map<String, String> words;
        synchronized (MagicWordsServer.class) {
            words = new LinkedHashMap<String, String>(WORDS);
        }
        List<Found> found = new ArrayList<Found>();
        for (Map.Entry<String, String> word : words.entrySet()) {
            Pattern pattern = Pattern.compile("(?<![\\p{L}\\p{N}])" + Pattern.quote(word.getKey()) + "(?![\\p{L}\\p{N}])",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
            Matcher m = pattern.matcher(msg);
            while (m.find()) {
                found.add(new Found(m.start(), m.end(), word.getValue()));
            }
        }
        // earliest first, the longer of two that start together first; overlapping ones are dropped
        Collections.sort(found, (a, b) -> a.start != b.start ? a.start - b.start : b.end - a.end);
        JsonArray matches = new JsonArray();
        int taken = 0;
        for (Found f : found) {
            JsonObject descriptor = PoppersServer.matchDescriptor(f.appId);
            if (f.start < taken || descriptor == null) {
                continue;
            }
            taken = f.end;
            JsonObject match = new JsonObject();
            match.addProperty("match", msg.substring(f.start, f.end));
            match.addProperty("app_descr", descriptor.toString());
            JsonArray index = new JsonArray();
            index.add(msg.codePointCount(0, f.start));
            index.add(msg.codePointCount(0, f.end));
            match.add("index", index);
            matches.add(match);
        }
        return matches;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!path.equals("/magicwords/magicwords")) {
            StandInHttp.reply(exchange, 404, "text/plain", "no such path: " + path);
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInHttp.reply(exchange, 405, "text/plain", "GET only");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String apiKey = query.get("api_key");
        if (apiKey == null || apiKey.trim().isEmpty() || apiKey.equals("null")) {
            StandInHttp.reply(exchange, 401, "application/json", "{\"error\":\"api_key missing\"}");
            return;
        }
        String msg = query.get("msg");
        if (msg == null) {
            StandInHttp.reply(exchange, 400, "application/json", "{\"error\":\"msg missing\"}");
            return;
        }
        String messageId = query.get("message_id");
        JsonObject result = new JsonObject();
        result.addProperty("message_id", messageId == null || messageId.trim().isEmpty()
                ? "mw-" + NEXT_ID.getAndIncrement() : messageId);
        result.add("matches", match(msg));
        StandInHttp.reply(exchange, 200, "application/json; charset=utf-8", result.toString());
    }

    /** A word found in a message: char offsets, end exclusive, and its app. */
    private record Found(int start, int end, String appId) {
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
