package com.facebook.chat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smack.util.StringUtils;

/**
 * SASL mechanism X-FACEBOOK-PLATFORM for smack: signs in to Facebook chat with the app's API key
 * and the user's access token. XMPPManager logs in with the API key as user name and the access
 * token as password. The server's challenge (a form-encoded method and nonce) is answered with
 * method, nonce, access_token, api_key, call_id and v, form-encoded.
 */
public class SASLXFacebookPlatformMechanism extends SASLMechanism {

	public static final String NAME = "X-FACEBOOK-PLATFORM";

	private static final String VERSION = "1.0";

	private String mApiKey = "";
	private String mAccessToken = "";

	public SASLXFacebookPlatformMechanism(SASLAuthentication saslAuthentication) {
		super(saslAuthentication);
	}

	@Override
	protected String getName() {
		return NAME;
	}

	/**
	 * @param apiKey the app's API key (smack passes the user name, lower-cased)
	 * @param host the chat server's service name
	 * @param accessToken the user's access token (smack passes the password as given)
	 */
	@Override
	public void authenticate(String apiKey, String host, String accessToken) throws IOException, XMPPException {
		mApiKey = (apiKey != null) ? apiKey : "";
		mAccessToken = (accessToken != null) ? accessToken : "";
		this.authenticationId = mApiKey;
		this.password = mAccessToken;
		this.hostname = host;
		authenticate();
	}

	/**
	 * Opens the exchange with an empty auth element; the server answers with its challenge.
	 */
	@Override
	protected void authenticate() throws IOException, XMPPException {
		getSASLAuthentication().send(new AuthMechanism(getName(), ""));
	}

	@Override
	public void challengeReceived(String challenge) throws IOException {
		String response = "";
		if (challenge != null) {
			String decoded = new String(StringUtils.decodeBase64(challenge), "UTF-8");
			Map<String, String> parameters = parseForm(decoded);

			// seconds are enough: the server only wants a number that grows between calls
			long callId = System.currentTimeMillis() / 1000L;
			String answer = "method=" + encode(parameters.get("method"))
					+ "&nonce=" + encode(parameters.get("nonce"))
					+ "&access_token=" + encode(mAccessToken)
					+ "&api_key=" + encode(mApiKey)
					+ "&call_id=" + callId
					+ "&v=" + encode(VERSION);
			response = StringUtils.encodeBase64(answer.getBytes("UTF-8"), false);
		}
		getSASLAuthentication().send(new Response(response));
	}

	private static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		Map<String, String> parameters = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			int idx = pair.indexOf('=');
			if (idx > 0) {
				parameters.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"),
						URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
			}
		}
		return parameters;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value != null ? value : "", "UTF-8");
	}
}
