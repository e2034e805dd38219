/*
 * Text stream model that adds a TextStreamState to SDKBaseStream; its dump prints a header, the
 * base fields, then the state's display name, or an empty string when no state is set.
 */
package com.lanrodex.bobsled.sdk.model;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class SDKTextStream extends SDKBaseStream {
    private TextStreamState state;

    public TextStreamState getState() {
        return state;
    }
    public void setState(TextStreamState state) {
        this.state = state;
    }

    @Override
    public void toStringBuffer(StringBuffer buf) {
        buf.append("SDKTEXTSTREAM").append('\n');
        super.toStringBuffer(buf);
        buf.append("state: ").append(state == null ? "" : state.toString()).append('\n');
    }
}
