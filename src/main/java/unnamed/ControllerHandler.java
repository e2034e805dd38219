/*
 * Drives a video controller from messages: what 1 hides it, and what 2 refreshes its progress,
 * then reschedules itself while the controller is showing and not being dragged. The controller is
 * held weakly, and messages for a collected view, or one without a player, are dropped.
 */
package unnamed;

import android.os.Handler;
import android.os.Message;

import com.obnezo.app.video.VideoControllerView;

import java.lang.ref.WeakReference;

public final class ControllerHandler extends Handler
{
	private final WeakReference<VideoControllerView> controller;
	
	public ControllerHandler(VideoControllerView controller)
	{
		this.controller = new WeakReference<VideoControllerView>(controller);
	}
	
	@Override
	public final void handleMessage(Message msg)
	{
		final VideoControllerView view = controller.get();
		if (view == null || com.obnezo.app.video.VideoControllerView.getPlayer(view) == null) {
			return;
		}
		int pos;
		switch (msg.what) {
			case 1:
				view.hide();
				break;
			case 2:
				pos = com.obnezo.app.video.VideoControllerView.setProgress(view);
				if (!com.obnezo.app.video.VideoControllerView.isDragging(view) && com.obnezo.app.video.VideoControllerView.isShowing(view)) {
					msg = obtainMessage(2);
					// The delay lands the next tick on the next multiple of 1000 of pos: pos 2350
					// gives a 650 ms delay.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
		}
	}
}
