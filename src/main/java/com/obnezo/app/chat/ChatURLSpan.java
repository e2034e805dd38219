package com.obnezo.app.chat;

import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link in a chat message, drawn in the color of its message bubble instead of the theme's link
 * color.
 */
public class ChatURLSpan extends URLSpan {
    private final int color;

    public ChatURLSpan(String url, int color) {
        super(url);
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(color);
    }
}
