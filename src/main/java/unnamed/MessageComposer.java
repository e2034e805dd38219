package unnamed;

/**
 * The input panel under a chat list (ChatInputController): it follows the fragment's life cycle,
 * keeps a draft per conversation and shows the emoji, sticker and keyboard panels.
 */
public abstract class MessageComposer {
    /** The activity hosting the chat */
    final ChatHost host;
    /** The chat fragment the panel belongs to */
    final ChatFragment fragment;

    MessageComposer(ChatHost host, ChatFragment fragment) {
        this.host = host;
        this.fragment = fragment;
    }

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onDestroyView();

    /**
     * Puts the saved draft of the shown conversation into the input field.
     */
    public abstract void loadDraft();

    /**
     * Saves the input field as the draft of the shown conversation.
     */
    public abstract void saveDraft();

    /**
     * Hides the emoji, sticker or keyboard panel; with false the panel just shown stays.
     */
    abstract void hideFragment(boolean resetKeyboard);

    /**
     * Closes any open panel, before the chat opens something else.
     */
    public final void close() {
        hideFragment(true);
    }
}
