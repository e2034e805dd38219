/*
 * Gesture listener tied to one MultichatMessageAdapter. A double tap hands that adapter to
 * MultichatMessageAdapter.forwardPendingValue, and every gesture still returns the default
 * handler's result.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class ChatGestureListener extends GestureDetector.SimpleOnGestureListener
{
	private MultichatMessageAdapter chat;
	/**
	 * Constructor
	 * @param chatAdapter Chat adapter for this gesture.
	 */
	public ChatGestureListener(MultichatMessageAdapter chatAdapter)
	{
		super();
		chat = chatAdapter;
	}
	@Override
	public final boolean onDown(MotionEvent e)
	{
		return super.onDown(e);
	}
	
	@Override
	public final boolean onDoubleTap(MotionEvent e)
	{
		// Runs before the default double-tap handling, whose return value is passed on unchanged.
		MultichatMessageAdapter.forwardPendingValue(chat);
		return super.onDoubleTap(e);
	}
}
