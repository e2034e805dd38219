package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics server that com.lanrodex.bobsled.analytics.AnalyticsReporter reports
 * to: GET https://www.analytics.example/bobsledbytmo/common/kon.php?mt=evt&n=&s=&st1=... (events)
 * or ?mt=nts&s=&r=&st1=&app= (calls to non-users). It keeps each hit's fields; a run or a test
 * reads them with hits() or hits(eventName).
 */
public final class AnalyticsServer implements HttpHandler {
    private static final List<Map<String, String>> HITS = new ArrayList<Map<String, String>>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/common/kon.php")) {
            StandInHttp.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        Form query = Form.query(exchange);
        if (!query.has("mt")) {
            StandInHttp.reply(exchange, 400, "text/plain", "mt missing");
            return;
        }
        synchronized (AnalyticsServer.class) {
            HITS.add(Collections.unmodifiableMap(query.toMap()));
            AnalyticsServer.class.notifyAll();
        }
        StandInHttp.reply(exchange, 200, "text/plain", "OK");
    }

    /** Every hit, oldest first: its query fields (mt, n, s, st1, st2, st3, r, app). */
    public static synchronized List<Map<String, String>> hits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(HITS));
    }

    /** The hits of one event name (field n), oldest first. */
    public static synchronized List<Map<String, String>> hits(String eventName) {
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        for (Map<String, String> hit : HITS) {
            if (eventName.equals(hit.get("n"))) {
                hits.add(hit);
            }
        }
        return hits;
    }

    /** Waits up to timeoutMillis for a hit of the event name; returns whether one came. */
    public static synchronized boolean awaitHit(String eventName, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (hits(eventName).isEmpty()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            AnalyticsServer.class.wait(left);
        }
        return true;
    }

    public static synchronized void reset() {
        HITS.clear();
    }
}
