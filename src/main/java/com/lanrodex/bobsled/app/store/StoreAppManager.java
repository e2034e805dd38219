/*
 * Fetches an app's details page from the store URI over HTTP and turns the returned HTML into a
 * StoreAppDetails. getAppDetails builds an "id" query parameter, performHttpRequest appends it to
 * the "apps/details" path and runs a GET, and appDetailsForHtml feeds the response body to
 * StoreAppDetailsHtmlParser, collecting each reported property into a map. One HttpContext holding
 * a cookie store is shared by every request from the same instance, so cookies set by one response
 * go out with later ones, while each request gets its own short-lived client.
 */
package com.lanrodex.bobsled.app.store;

import android.net.Uri;

import com.lanrodex.bobsled.app.AppDetails;
import com.lanrodex.bobsled.app.AppManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class StoreAppManager implements AppManager {

    private static final String STORE_URI = "http://play.google.com/store";

    private static final String REQUEST_DETAILS = "apps/details";

    private final Uri mServer;

    private final HttpContext mContext;

    public StoreAppManager() {
        mServer = Uri.parse(STORE_URI);
        mContext = new BasicHttpContext();
        // The cookie store lives in the context rather than in a client, so it outlasts each
        // per-request client that is shut down after use.
        mContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());
    }

    @Override
    public AppDetails getAppDetails(String packageId) throws IOException {
        List<NameValuePair> requestContent = new ArrayList<NameValuePair>(1);
        requestContent.add(new BasicNameValuePair("id", packageId));

        String response = performHttpRequest(Uri.withAppendedPath(mServer, REQUEST_DETAILS), requestContent);
        return appDetailsForHtml(response);
    }

    private String performHttpRequest(Uri uri, List<NameValuePair> requestContent) throws IOException {
        try {
            // Construct the actual URI we're going to request, encoding the query
            // string parameters.
            Uri.Builder builder = uri.buildUpon();
            // A null list means no query parameters; appendQueryParameter encodes each name and
            // value.
            if (requestContent != null) {
                for (NameValuePair param : requestContent) {
                    builder.appendQueryParameter(param.getName(), param.getValue());
                }
            }
            Uri requestUri = builder.build();

            // A fresh client is made on every call, and the finally block shuts its connection
            // manager down whether execute returns or throws.
            final HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(requestUri.toString());

            try {
                // BasicResponseHandler returns the body as a string and throws
                // HttpResponseException, an IOException, for status codes of 300 and above, so
                // such responses reach the caller as IOException.
                final String result = client.execute(request, new BasicResponseHandler(), mContext);

                return result;
            }
            finally {
                client.getConnectionManager().shutdown();
            }
        }
        catch (UnsupportedEncodingException exception) {
            // This shouldn't happen.
            throw new AssertionError(exception);
        }
    }

    private AppDetails appDetailsForHtml(String html) {
        final Map<String, String> detailsMap = new HashMap<String, String>();

        StoreAppDetailsHtmlParser parser = new StoreAppDetailsHtmlParser();
        // The listener is called during parser.parse, so detailsMap is complete once parse
        // returns; the start and end callbacks need no work here.
        parser.setOnAppDetailsHtmlParserListener(new StoreAppDetailsHtmlParser.OnAppDetailsHtmlParserListener() {

            @Override
            public void onAppDetailsStartParsing() {
            }

            @Override
            public void onAppDetailsParseProperty(String name, String value) {
                // A property reported twice keeps its last value.
                detailsMap.put(name, value);
            }

            @Override
            public void onAppDetailsEndParsing() {
            }
        });

        parser.parse(html);

        return new StoreAppDetails(detailsMap);
    }

}
