/*
 * Stand-in for httpclient 4.5's org.apache.http.impl.conn.SchemeRegistryFactory (the schemes a
 * DefaultHttpClient starts with), for the Robolectric host: its android-all holds Android's own
 * org.apache.http.conn.ssl.SSLSocketFactory (the legacy socket-factory interfaces only), which the
 * sandbox loads in place of httpclient's, so the library's "https" scheme fails on its first
 * connection (IncompatibleClassChangeError). Here the socket factories are registered through
 * Scheme's socket-factory constructor, which adapts either kind, as on a device.
 */
package org.apache.http.impl.conn;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
public final class SchemeRegistryFactory {

    public static SchemeRegistry createDefault() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        return registry;
    }
}
