package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the diagnostic report server that com.lanrodex.bobsled.util.reporting.WatsonReportSubmitter
 * posts to: a form POST to https://reports.example/app_diag.php with realm, app_name, cat, id,
 * mode, from_uri, to_uri, start_utc, duration_ms, sdk_ver, app_ver, os, dev, rating, net, mcc,
 * mnc, carrier, blob. It keeps each report; a run or a test reads them with reports().
 */
public final class ReportServer implements HttpHandler {
    private static final List<Map<String, String>> REPORTS = new ArrayList<Map<String, String>>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/app_diag.php")) {
            StandInHttp.reply(exchange, 404, "text/plain", "not found");
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            StandInHttp.reply(exchange, 405, "text/plain", "POST only");
            return;
        }
        Form form = Form.body(exchange);
        if (!form.has("cat")) {
            StandInHttp.reply(exchange, 400, "text/plain", "cat is required");
            return;
        }
        synchronized (ReportServer.class) {
            REPORTS.add(Collections.unmodifiableMap(form.toMap()));
        }
        StandInHttp.reply(exchange, 200, "text/plain", "OK");
    }

    /** Every report, oldest first, as its form fields. */
    public static synchronized List<Map<String, String>> reports() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(REPORTS));
    }

    public static synchronized void reset() {
        REPORTS.clear();
    }
}
