package com.lanrodex.bobsled.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Runs the calling app's plain HTTP requests (analytics events), each on a new client. Blocks the
 * calling thread, so callers use a background task.
 */
public class HttpManager {

	/**
	 * Who is asking: package/versionCode/versionName/os.version/model/device id, as SplashScreen
	 * builds it. Sent as the User-Agent of every request once set.
	 */
	public static String sSytemInfo = null;

	private static final int TIMEOUT_MS = 30000;

	/**
	 * Sends the request and returns the server's response; the caller reads or ignores the body.
	 */
	public HttpResponse execute(HttpRequestBase request) throws IOException {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
		DefaultHttpClient client = new DefaultHttpClient(params);

		String systemInfo = sSytemInfo;
		if (systemInfo != null) {
			request.setHeader("User-Agent", systemInfo);
		}
		return client.execute(request);
	}
}
