package unnamed;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;

/**
 * Base class for all clients of the server.<br/>
 * Provides common functions to do with the HTTP Connection.
 */
public abstract class HttpClientBase extends JsonUtils {

    /**
     * Set by subclasses while a request runs and released by disconnect.
     */
    public HttpURLConnection connection;
    public InputStream inputStream;
    String baseUrl;
    String apiKey;

    public HttpClientBase(String baseUrl, String apiKey) {
        // Guarantees a trailing slash so subclasses can append paths directly; "a/api" becomes
        // "a/api/".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.apiKey = apiKey;
        
        // if running on pre-froyo then disable keep alive connections
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO){
            // A system property, so it applies to every HttpURLConnection in the process.
            System.setProperty("http.keepAlive", "false");
        }
        
        // Installs a process-wide cookie store only when none is set, so an existing handler is
        // left in place.
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }

    }
    
    /**
     * Necessary disconnect from the server.
     */
    public final void disconnect() {
        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                // nothing to do
            }
            // Cleared so that a later disconnect does not close the same stream twice.
            inputStream = null;
        }

        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Convert an input stream into a text string.
     * @param is where the response body is coming from
     * @return the text of the response body
     * @throws IOException if there is an error reading from the stream.
     */
    public static String readStream(InputStream is) throws IOException {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        // readLine drops line terminators, so a multi-line body is joined without newlines. The
        // reader uses the platform default charset, which is UTF-8 on Android.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
