/*
 * Reads an XML response from a stream with an XmlPullParser and reports friend fields and
 * error-response fields to two optional listeners as the elements arrive. parse runs the event
 * loop and sends start, text and end events to three private handlers. Those handlers share two
 * pieces of state, the held text value and the status flag. A start tag clears the held text and
 * may signal the start of a user or error_response, a text event stores the text, and an end tag
 * passes the stored text to the matching callback. A listener left null simply loses its events,
 * so set listeners before calling parse.
 */
package com.facebook.android.fbutil;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * mStringValue and mIsSts live on the instance and parse does not reset them, so a status flag
 * left set by one stream carries into the next parse on the same object.
 */
public class FacebookFriendsXMLStreamParser {
	private static final String TAG_USER = "user";
	private static final String TAG_ID = "uid";
	private static final String TAG_NAME = "name";
	private static final String TAG_PIC_SQUIRE = "pic_square";
	private static final String TAG_PROFILE_IMG = "pic";
	private static final String TAG_STS_MSG = "status";
	private static final String TAG_MSG_STRING = "message";
	private static final String TAG_ISONLINE = "online_presence";
	private static final String TAG_ERROR_RESPONSE = "error_response";
	private static final String TAG_ERROR_CODE = "error_code";
	private static final String TAG_ERROR_MSG = "error_msg";
	/**
	 * Set when a status element opens and cleared when the next message element closes. Only a
	 * message closed while the flag is set is reported as the friend's status; message elements
	 * anywhere else are ignored.
	 */
	private boolean mIsSts;
	/**
	 * Holds the latest TEXT event and is cleared at each start tag. An end tag reports this value,
	 * so an empty element reports an empty value.
	 */
	private String mStringValue;
	private OnFacebookFriendInfoParserListener mOnFacebookFriendInfoParserListener;
	private OnFacebookErrorResponseParserListener mOnFacebookErrorResponseParserListener;

	public void setOnFacebookFriendInfoParserListener(OnFacebookFriendInfoParserListener listener) {
		mOnFacebookFriendInfoParserListener = listener;
	}

	public OnFacebookFriendInfoParserListener getOnFacebookFriendInfoParserListener() {
		return mOnFacebookFriendInfoParserListener;
	}

	public void setOnFacebookErrorResponseParserListener(OnFacebookErrorResponseParserListener listener) {
		mOnFacebookErrorResponseParserListener = listener;
	}

	public OnFacebookErrorResponseParserListener getOnFacebookErrorResponseParserListener() {
		return mOnFacebookErrorResponseParserListener;
	}

	/**
	 * Pulls events until END_DOCUMENT. Parser and I/O exceptions propagate to the caller, and
	 * callbacks already fired for earlier elements stay fired.
	 */
	public void parse(InputStream stream) throws XmlPullParserException, IOException, SAXException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		// The encoding is passed explicitly as UTF-8 instead of being left for the parser to
		// detect.
		parser.setInput(stream, "UTF-8");
		// The first event is START_DOCUMENT, which none of the branches handles.
		int event = parser.getEventType();
		while (XmlPullParser.END_DOCUMENT != event) {
			if (XmlPullParser.START_TAG == event) {
				onParseElementStart(parser.getName());
			} else if (XmlPullParser.END_TAG == event) {
				onParseElementEnd(parser.getName());
			} else if (XmlPullParser.TEXT == event) {
				// For TEXT events getName returns null, and the handler keeps only the text.
				// Whitespace between tags therefore also overwrites the held value, until the next
				// start tag clears it.
				onParseElementText(parser.getName(), parser.getText());
			}
			event = parser.next();
		}
	}

	private void onParseElementStart(String elementName) {
		mStringValue = "";
		if (elementName.equals(TAG_USER)) {
			if (mOnFacebookFriendInfoParserListener != null)
				mOnFacebookFriendInfoParserListener.onStartFacebookFriendInfoParsing();
		} else if (elementName.equals(TAG_STS_MSG)) {
			mIsSts = true;
		} else if (elementName.equals(TAG_ERROR_RESPONSE)) {
			if (mOnFacebookErrorResponseParserListener != null)
				mOnFacebookErrorResponseParserListener.onStartFacebookErrorResponseParsing();
		}
	}

	private void onParseElementText(String elementName, String elementText) {
		mStringValue = elementText;
	}

	/**
	 * Each recognized end tag passes the text gathered since its start tag to exactly one
	 * callback, and unrecognized tags do nothing. The user and error_response end tags pass no
	 * value. Example: <uid>42</uid> produces onParseFacebookFriendUID("42").
	 */
	private void onParseElementEnd(String elementName) {
		if (elementName.equals(TAG_ID)) {
			if (mOnFacebookFriendInfoParserListener != null)
				mOnFacebookFriendInfoParserListener.onParseFacebookFriendUID(mStringValue);
		} else if (elementName.equals(TAG_NAME)) {
			if (mOnFacebookFriendInfoParserListener != null)
				mOnFacebookFriendInfoParserListener.onParseFacebookFriendName(mStringValue);
		} else if (elementName.equals(TAG_PIC_SQUIRE)) {
			if (mOnFacebookFriendInfoParserListener != null)
				mOnFacebookFriendInfoParserListener.onParseFacebookFriendSquarePictureUrl(mStringValue);
		} else if (elementName.equals(TAG_PROFILE_IMG)) {
			if (mOnFacebookFriendInfoParserListener != null)
				mOnFacebookFriendInfoParserListener.onParseFacebookFriendPictureUrl(mStringValue);
		} else if (elementName.equals(TAG_MSG_STRING)) {
			if (mIsSts) {
				mIsSts = false;
				if (mOnFacebookFriendInfoParserListener != null)
					mOnFacebookFriendInfoParserListener.onParseFacebookFriendStatus(mStringValue);
			}
		} else if (elementName.equals(TAG_ISONLINE)) {
			if (mOnFacebookFriendInfoParserListener != null)
				mOnFacebookFriendInfoParserListener.onParseFacebookFriendOnlinePresence(mStringValue);
		} else if (elementName.equals(TAG_USER)) {
			if (mOnFacebookFriendInfoParserListener != null)
				mOnFacebookFriendInfoParserListener.onEndFacebookFriendInfoParsing();
		} else if (elementName.equals(TAG_ERROR_RESPONSE)) {
			if (mOnFacebookErrorResponseParserListener != null)
				mOnFacebookErrorResponseParserListener.onEndFacebookErrorResponseParsing();
		} else if (elementName.equals(TAG_ERROR_CODE)) {
			if (mOnFacebookErrorResponseParserListener != null)
				mOnFacebookErrorResponseParserListener.onParseFacebookErrorCode(mStringValue);
		} else if (elementName.equals(TAG_ERROR_MSG)) {
			if (mOnFacebookErrorResponseParserListener != null)
				mOnFacebookErrorResponseParserListener.onParseFacebookErrorMessage(mStringValue);
		}
	}

	/**
	 * For one user element the calls come as start, then one call per recognized child in document
	 * order, then end. A field absent from the XML gets no call at all.
	 */
	public interface OnFacebookFriendInfoParserListener {
		public void onStartFacebookFriendInfoParsing();

		public void onParseFacebookFriendUID(String uid);

		public void onParseFacebookFriendName(String name);

		public void onParseFacebookFriendSquarePictureUrl(String pictureUrl);

		public void onParseFacebookFriendPictureUrl(String UrlHiRes);

		public void onParseFacebookFriendStatus(String status);

		public void onParseFacebookFriendOnlinePresence(String isOnline);

		public void onEndFacebookFriendInfoParsing();
	}

	/**
	 * error_code and error_msg are reported wherever they close in the stream, because the end
	 * handler checks only the element name and not whether an error_response is open.
	 */
	public interface OnFacebookErrorResponseParserListener {
		public void onStartFacebookErrorResponseParsing();

		public void onParseFacebookErrorCode(String code);

		public void onParseFacebookErrorMessage(String msg);

		public void onEndFacebookErrorResponseParsing();
	}
}
