package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the link shortener on short-links.example and links.example, as
 * com.lanrodex.bobsled.util.Utils.createFBRedirectLink and VoipSDKManager.makeXmppPostForm call
 * it: GET /shorturl_ajax.php?u=<long url> answers {"output_url": "https://<host>/<code>"}, and
 * GET /<code> redirects to the long url. It keeps the mapping (one code per long url); a run or a
 * test can shorten or resolve links too.
 */
public final class ShortLinkServer implements HttpHandler {
    private static final Map<String, String> LONG_BY_CODE = new HashMap<String, String>();
    private static final Map<String, String> CODE_BY_LONG = new HashMap<String, String>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "short-links.example" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/shorturl_ajax.php")) {
            String longUrl = Form.query(exchange).get("u");
            JsonObject answer = new JsonObject();
            if (longUrl == null || longUrl.length() == 0) {
                answer.addProperty("error", "No url given");
                StandInHttp.reply(exchange, 400, "application/json", answer.toString());
                return;
            }
            answer.addProperty("output_url", "https://" + host + "/" + code(longUrl));
            StandInHttp.reply(exchange, 200, "application/json", answer.toString());
            return;
        }
        String longUrl;
        synchronized (ShortLinkServer.class) {
            longUrl = LONG_BY_CODE.get(path.substring(1));
        }
        if (longUrl == null) {
            StandInHttp.reply(exchange, 404, "text/plain", "no such link");
            return;
        }
        exchange.getResponseHeaders().set("Location", longUrl);
        StandInHttp.reply(exchange, 302, "text/plain", longUrl);
    }

    private static synchronized String code(String longUrl) {
        String code = CODE_BY_LONG.get(longUrl);
        if (code == null) {
            code = "s" + Integer.toString(1000 + LONG_BY_CODE.size(), 36);
            LONG_BY_CODE.put(code, longUrl);
            CODE_BY_LONG.put(longUrl, code);
        }
        return code;
    }

    /** The short link of a long url on short-links.example, as the shortener would answer it. */
    public static String shorten(String longUrl) {
        return "https://short-links.example/" + code(longUrl);
    }

    /** The long url of a short link on either host, or null when it is not one of ours. */
    public static synchronized String resolve(String shortUrl) {
        String code = shortUrl.substring(shortUrl.lastIndexOf('/') + 1);
        return LONG_BY_CODE.get(code);
    }

    public static synchronized void reset() {
        LONG_BY_CODE.clear();
        CODE_BY_LONG.clear();
    }
}
