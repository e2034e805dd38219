package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

/**
 * Stand-in for the page of server messages on the calling app's site (string server_message_url,
 * https://app.example/servermessage.html), as com.lanrodex.bobsled.fragment.ServerMessageFragment
 * reads it: a HEAD that answers 200 only when there is a message to show, then the page itself
 * in a WebView. It holds the current message, none at first; a run or a test sets it with
 * setMessage.
 */
public final class ServerMessageServer implements HttpHandler {
    public static final String PATH = "/servermessage.html";

    private static String sMessage;

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String message = message();
        if (!PATH.equals(exchange.getRequestURI().getPath()) || message == null) {
            StandInHttp.reply(exchange, 404, "text/html; charset=utf-8", "<html><body>Not found</body></html>");
            return;
        }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head>\n<body>" + message + "</body></html>\n";
        StandInHttp.reply(exchange, 200, "text/html; charset=utf-8", page);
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
