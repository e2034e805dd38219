package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the page of server messages on the calling app's site (string server_message_url,
 * https://app.example/servermessage.html), as com.lanrodex.bobsled.fragment.ServerMessageFragment
 * reads it: a HEAD that answers 200 only when there is a message to show, then the page itself
 * in a WebView. It holds the current message, none at first; a run or a test sets it with
 * setMessage. The site's terms and acceptable use pages are plain pages with their titles.
 */
public final class ServerMessageServer implements HttpHandler {
    public static final String PATH = "/servermessage.html";

    /** The site's other pages that the app opens (terms_and_conditions_url, acceptable_use_policy_url), by path: their titles. */
    private static final Map<String, String> PAGES = new HashMap<String, String>();

    static {
        PAGES.put("/terms.html", "Terms of Use");
        PAGES.put("/acceptable_use.html", "Acceptable Use Policy");
    }

    private static String sMessage;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String message = message();
        if (PAGES.containsKey(path)) {
            StandInHttp.page(exchange, "<h1>" + PAGES.get(path) + "</h1>");
            return;
        }
        if (!PATH.equals(path) || message == null) {
            StandInHttp.reply(exchange, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>");
            return;
        }
        StandInHttp.page(exchange, message);
    }

    /** The message shown, as HTML for the page's body; null: no message (HEAD answers 404). */
    public static synchronized void setMessage(String html) {
        sMessage = html;
    }

    public static synchronized String message() {
        return sMessage;
    }

    public static synchronized void reset() {
        sMessage = null;
    }
}
