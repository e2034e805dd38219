package com.obnezo.poppers.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.Map;

import unnamed.FullscreenChromeClient;
import unnamed.VideoJsBridge;

/**
 * A web view for playing HTML5 videos.
 */
public class VideoEnabledWebView extends WebView {
    /** Chrome client passed to setWebChromeClient, kept when it is a FullscreenChromeClient. */
    private FullscreenChromeClient chromeClient;

    /** True if the JavaScript interface is added for this web view, false otherwise. */
    private boolean jsInterfaceAdded = false;

    /**
     * Static accessor; returns null until a FullscreenChromeClient has been passed to
     * setWebChromeClient.
     */
    static public FullscreenChromeClient getChromeClient(VideoEnabledWebView me) {
        return me.chromeClient;
    }

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Enables JavaScript; the client is kept only if it is a FullscreenChromeClient.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // JavaScript is switched on for any client passed here, not only for fullscreen ones.
        getSettings().setJavaScriptEnabled(true);

        // A client of another type leaves any previously kept FullscreenChromeClient in place.
        if (client instanceof FullscreenChromeClient) {
            this.chromeClient = (FullscreenChromeClient) client;
        }

        super.setWebChromeClient(client);
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        addJavascriptInterfaceOnce();
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        addJavascriptInterfaceOnce();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        addJavascriptInterfaceOnce();
        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        addJavascriptInterfaceOnce();
        super.loadUrl(url, additionalHttpHeaders);
    }

    /**
     * Called before every load so the bridge exists before the first page. The flag stops repeated
     * loads from registering it again. Page scripts reach it as "_VideoEnabledWebView".
     */
    private void addJavascriptInterfaceOnce() {
        if (!jsInterfaceAdded) {
            addJavascriptInterface(new VideoJsBridge(this), "_VideoEnabledWebView");
            jsInterfaceAdded = true;
        }
    }
}
