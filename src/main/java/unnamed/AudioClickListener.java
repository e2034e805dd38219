/*
 * Plays the bound message's audio on a tap by passing the captured item to the adapter's static
 * playAudio.
 */
package unnamed;

import android.view.View;

final class AudioClickListener implements View.OnClickListener {
    private MessageItem item;

    AudioClickListener(MessageItem messageItem) {
        this.item = messageItem;
    }

    @Override
    public final void onClick(View view) {
        MultichatInactiveAdapter.playAudio(this.item);
    }
}
