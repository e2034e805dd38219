package unnamed;

/**
 * Callback that receives {@link MessageItem}s.
 */
public interface ItemCallback {
	
	void onItem(MessageItem item);

	void onReset();
}
