/*
 * Main touch handler of a TouchImageView. Every event goes to the scale detector and then the
 * gesture detector. After that, one-finger dragging is applied, unless a zoom or zoom animation
 * holds the state. The matrix is pushed to the view on every event, and the user's own touch
 * listener, if set, sees the event last. It always returns true, so the view keeps receiving the
 * rest of the gesture.
 */
package unnamed;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.obnezo.app.util.TouchImageView;

/**
 * A {@link android.view.View.OnTouchListener} responsible for
 * handling all touch interaction for the {@link com.obnezo.app.util.TouchImageView}.
 *
 */
public final class TouchListener implements View.OnTouchListener
{
	private TouchImageView   imageView;
	private PointF             lastTouch;
	
	private TouchListener(TouchImageView view)
	{
		imageView = view;
		lastTouch = new PointF();
	}
	
	public TouchListener(TouchImageView view, byte b)
	{
		this(view);
	}
	
	@Override
	public final boolean onTouch(View v, MotionEvent event)
	{
		// The detectors run first, so a pinch start or a double tap can change the state before
		// the drag logic reads it.
		com.obnezo.app.util.TouchImageView.getScaleDetector(imageView).onTouchEvent(event);
		com.obnezo.app.util.TouchImageView.getGestureDetector(imageView).onTouchEvent(event);
		final PointF curr = new PointF(event.getX(), event.getY());
		if (com.obnezo.app.util.TouchImageView.getState(imageView) == com.obnezo.app.util.TouchImageView.State.NONE
				|| com.obnezo.app.util.TouchImageView.getState(imageView) == com.obnezo.app.util.TouchImageView.State.DRAG
				|| com.obnezo.app.util.TouchImageView.getState(imageView) == com.obnezo.app.util.TouchImageView.State.FLING) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					lastTouch.set(curr);
					// Touching down stops a running fling, so the finger takes over the image at
					// once.
					if (com.obnezo.app.util.TouchImageView.getFling(imageView) != null) {
						com.obnezo.app.util.TouchImageView.getFling(imageView).cancelFling();
					}
					com.obnezo.app.util.TouchImageView.setState(imageView, com.obnezo.app.util.TouchImageView.State.DRAG);
					break;
				case MotionEvent.ACTION_MOVE:
					if (com.obnezo.app.util.TouchImageView.getState(imageView) == com.obnezo.app.util.TouchImageView.State.DRAG) {
						// The delta is measured from the previous applied position; lastTouch
						// moves only after a step is posted, so the steps add up to the whole
						// drag.
						final float deltaX = curr.x - lastTouch.x;
						final float deltaY = curr.y - lastTouch.y;
						final float fixTransX = com.obnezo.app.util.TouchImageView.getFixDragTrans(deltaX, com.obnezo.app.util.TouchImageView.getViewWidth(imageView), com.obnezo.app.util.TouchImageView.getImageWidth(imageView));
						final float fixTransY = com.obnezo.app.util.TouchImageView.getFixDragTrans(deltaY, com.obnezo.app.util.TouchImageView.getViewHeight(imageView), com.obnezo.app.util.TouchImageView.getImageHeight(imageView));
						com.obnezo.app.util.TouchImageView.getTouchMatrix(imageView).postTranslate(fixTransX, fixTransY);
						com.obnezo.app.util.TouchImageView.fixTrans(imageView);
						lastTouch.set(curr.x, curr.y);
					}
					break;
				// Lifting ends the drag; later moves are ignored until a new ACTION_DOWN, because
				// the state is no longer DRAG.
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					com.obnezo.app.util.TouchImageView.setState(imageView, com.obnezo.app.util.TouchImageView.State.NONE);
					break;
			}
		}
		imageView.setImageMatrix(com.obnezo.app.util.TouchImageView.getTouchMatrix(imageView));
		if (com.obnezo.app.util.TouchImageView.getUserTouchListener(imageView) != null) {
			com.obnezo.app.util.TouchImageView.getUserTouchListener(imageView).onTouch(v, event);
		}
		return true;
	}
	
}
