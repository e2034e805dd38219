/*
 * Receives emoji picks and backspace requests from the emoji picker.
 */
package unnamed;

public interface EmojiListener {
	void onEmojiSelected(Emoji emoji);
	void onBackspace();
}
