package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store's details page that the update check reads
 * (com.lanrodex.bobsled.app.store.StoreAppManager): GET http://play.google.com/store/apps/details?id=<package>,
 * an HTML page whose properties are marked with itemprop, among them softwareVersion, the
 * version on sale. It holds the apps listed, with their versions: at first this app at the
 * version its manifest gives (so no update is due); a run or a test changes it with publish.
 */
public final class StoreServer implements HttpHandler {
    public static final String APP_PACKAGE = "com.lanrodex.bobsled";

    private static final Map<String, String> VERSIONS = new HashMap<String, String>();

    static {
        reset();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String packageId = Form.query(exchange).get("id");
        String version;
        synchronized (StoreServer.class) {
            version = packageId == null ? null : VERSIONS.get(packageId);
        }
        if (!"/store/apps/details".equals(exchange.getRequestURI().getPath()) || version == null) {
            StandInHttp.reply(exchange, 404, "text/html; charset=utf-8",
                    "<!DOCTYPE html><html><head><title>Not Found</title></head><body>"
                    + "We're sorry, the requested URL was not found on this server.</body></html>");
            return;
        }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + packageId + "</title></head>\n"
                + "<body>\n<div class=\"details\" itemscope itemtype=\"http://schema.org/MobileApplication\">\n"
                + "<h1 class=\"document-title\" itemprop=\"name\">" + packageId + "</h1>\n"
                + "<div class=\"meta-info\"><div class=\"title\">Current Version</div>"
                + "<div class=\"content\" itemprop=\"softwareVersion\">" + version + "</div></div>\n"
                + "</div>\n</body></html>\n";
        StandInHttp.reply(exchange, 200, "text/html; charset=utf-8", page);
    }

    /** Lists an app at a version (e.g. "1.1"); a null version takes it off the store. */
    public static synchronized void publish(String packageId, String version) {
        if (version == null) {
            VERSIONS.remove(packageId);
        } else {
            VERSIONS.put(packageId, version);
        }
    }

    /** Back to this app alone, at its manifest's version (1.0). */
    public static synchronized void reset() {
        VERSIONS.clear();
        VERSIONS.put(APP_PACKAGE, "1.0");
    }
}
