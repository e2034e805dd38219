/*
 * Turns gestures on a TouchImageView into actions. Single taps and double-tap events go first to
 * the view's optional double-tap listener. A fling replaces any running FlingRunnable with a new
 * one posted on the animation timeline. A double tap in the NONE state posts a ZoomAnimator that
 * toggles between the minimum and maximum scale. The byte argument of the public constructor is
 * ignored.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.obnezo.app.util.TouchImageView;

/**
 * A {@link GestureDetector.SimpleOnGestureListener} responsible for handling double tap events
 * on the {@link com.obnezo.app.util.TouchImageView}.
 *
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener
{
	private TouchImageView   imageView;
	
	private GestureListener(TouchImageView view)
	{
		imageView = view;
	}
	
	public GestureListener(TouchImageView view, byte b)
	{
		this(view);
	}
	
	@Override
	public final boolean onSingleTapConfirmed(MotionEvent e) {
		// With no user listener, a confirmed single tap falls back to performClick, so the view's
		// click listener still fires.
		return com.obnezo.app.util.TouchImageView.getDoubleTapListener(imageView) != null ? com.obnezo.app.util.TouchImageView.getDoubleTapListener(imageView).onSingleTapConfirmed(e) : imageView.performClick();
	}
	
	@Override
	public final void onLongPress(MotionEvent e) {
		imageView.performLongClick();
	}
	
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// The old fling is cancelled before the field is replaced, so it stops on its next frame
		// instead of moving the matrix alongside the new one.
		if (com.obnezo.app.util.TouchImageView.getFling(imageView) != null) {
			com.obnezo.app.util.TouchImageView.getFling(imageView).cancelFling();
		}
		com.obnezo.app.util.TouchImageView.setFling(imageView, new FlingRunnable(imageView, (int) velocityX, (int) velocityY));
		com.obnezo.app.util.TouchImageView.compatPostOnAnimation(imageView, com.obnezo.app.util.TouchImageView.getFling(imageView));
		return super.onFling(e1, e2, velocityX, velocityY);
	}
	
	@Override
	public final boolean onDoubleTap(MotionEvent e)
	{
		boolean consumed = false;
		if (com.obnezo.app.util.TouchImageView.getDoubleTapListener(imageView) != null) {
			consumed = com.obnezo.app.util.TouchImageView.getDoubleTapListener(imageView).onDoubleTap(e);
		}
		if (com.obnezo.app.util.TouchImageView.getState(imageView) == com.obnezo.app.util.TouchImageView.State.NONE) {
			// Only a scale exactly at the minimum zooms in to the maximum; any other scale zooms
			// out to the minimum. With min 1 and max 3, scale 1 goes to 3 and scale 2 goes to 1.
			final float targetZoom = (com.obnezo.app.util.TouchImageView.getNormalizedScale(imageView) == com.obnezo.app.util.TouchImageView.getMinScale(imageView)) ? com.obnezo.app.util.TouchImageView.getMaxScale(imageView) : com.obnezo.app.util.TouchImageView.getMinScale(imageView);
			ZoomAnimator animator = new ZoomAnimator(imageView, targetZoom, e.getX(), e.getY(), false);
			com.obnezo.app.util.TouchImageView.compatPostOnAnimation(imageView, animator);
			consumed = true;
		}
		return consumed;
	}
	
	@Override
	public final boolean onDoubleTapEvent(MotionEvent e) {
		return com.obnezo.app.util.TouchImageView.getDoubleTapListener(imageView) != null ? com.obnezo.app.util.TouchImageView.getDoubleTapListener(imageView).onDoubleTapEvent(e) : false;
	}
}
