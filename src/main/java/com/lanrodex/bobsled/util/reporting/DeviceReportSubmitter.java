package com.lanrodex.bobsled.util.reporting;

import com.lanrodex.bobsled.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DeviceReportSubmitter {

	private static final String TAG = "Lanrodex_" + DeviceReportSubmitter.class.getSimpleName();

	/**
	 * Blocks on the calling thread. Returns the HTTP status code, or -1 on a protocol or I/O
	 * failure. The response body is read into memory by postData but not used. Runtime
	 * exceptions, such as a malformed url, propagate to the caller.
	 */
	protected int submitToWithParams(final String url, List<NameValuePair> params) {
		try {
			HttpResponse response = postData(url, params);

			return response.getStatusLine().getStatusCode();
		} catch (ClientProtocolException e) {
			Log.e(TAG, "Error posting report: " + e.toString());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "Error posting report: " + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Each call builds a new client and shuts it down before returning, so the response body is
	 * first read into memory. The pairs are form-encoded with UrlEncodedFormEntity's default
	 * charset.
	 */
	protected HttpResponse postData(final String url,  final List<NameValuePair> nameValuePairs) 
			throws ClientProtocolException, IOException {
		// Create a new HttpClient and Post Header
		final HttpClient httpclient = new DefaultHttpClient();
		final HttpPost httppost = new HttpPost(url);

		try {
			// Add the form data
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			final HttpResponse response = httpclient.execute(httppost);
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}
}
