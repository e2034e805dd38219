package com.lanrodex.bobsled.app.store;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the properties a store details page marks with itemprop attributes, e.g.
 * &lt;div itemprop="softwareVersion"&gt; 1.2.3 &lt;/div&gt; gives softwareVersion = "1.2.3". A
 * property's value is the element's content attribute when it has one, else the text up to the
 * next tag, trimmed. Each property found goes to the listener, in page order.
 */
public class StoreAppDetailsHtmlParser {

    public interface OnAppDetailsHtmlParserListener {
        void onAppDetailsStartParsing();

        void onAppDetailsParseProperty(String name, String value);

        void onAppDetailsEndParsing();
    }

    /** An opening tag with an itemprop attribute, and the text after it up to the next tag. */
    private static final Pattern ITEMPROP_TAG = Pattern.compile(
            "<[a-zA-Z][^>]*?\\sitemprop\\s*=\\s*[\"']([^\"']+)[\"']([^>]*)>([^<]*)",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern CONTENT_ATTRIBUTE = Pattern.compile(
            "\\scontent\\s*=\\s*[\"']([^\"']*)[\"']", Pattern.CASE_INSENSITIVE);

    private OnAppDetailsHtmlParserListener mListener;

    public void setOnAppDetailsHtmlParserListener(OnAppDetailsHtmlParserListener listener) {
        mListener = listener;
    }

    public void parse(String html) {
        final OnAppDetailsHtmlParserListener listener = mListener;
        if (listener == null) {
            return;
        }
        listener.onAppDetailsStartParsing();
        if (html != null) {
            Matcher tag = ITEMPROP_TAG.matcher(html);
            while (tag.find()) {
                String name = tag.group(1).trim();
                // the content attribute may stand before or after itemprop
                Matcher content = CONTENT_ATTRIBUTE.matcher(tag.group(0).substring(0, tag.end(2) - tag.start()));
                String value = content.find() ? content.group(1) : tag.group(3);
                listener.onAppDetailsParseProperty(name, unescape(value.trim()));
            }
        }
        listener.onAppDetailsEndParsing();
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&nbsp;", " ")
                .replace("&amp;", "&");
    }
}
