/*
 * Applies pinch scaling to a TouchImageView. The state is ZOOM for the length of the gesture. Each
 * scale event passes the detector's factor and focus to scaleImage. On release, a scale outside
 * the min/max range is animated back to the nearer bound. Returning true from onScaleBegin lets
 * the detector go on to deliver onScale events.
 */
package unnamed;

import android.view.ScaleGestureDetector;

import com.obnezo.app.util.TouchImageView;

/**
 * A {@link ScaleGestureDetector.SimpleOnScaleGestureListener} responsible for handling any
 * scaling that takes place on the {@link com.obnezo.app.util.TouchImageView}.
 *
 */
public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
	private TouchImageView   imageView;
	
	private ScaleListener(TouchImageView view)
	{
		imageView = view;
	}
	
	public ScaleListener(TouchImageView view, byte b)
	{
		this(view);
	}
	
	@Override
	public final boolean onScaleBegin(ScaleGestureDetector detector)
	{
		com.obnezo.app.util.TouchImageView.setState(imageView, com.obnezo.app.util.TouchImageView.State.ZOOM);
		return true;
	}
	
	@Override
	public final boolean onScale(ScaleGestureDetector detector)
	{
		com.obnezo.app.util.TouchImageView.scaleImage(imageView, detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY(), true);
		return true;
	}
	
	@Override
	public final void onScaleEnd(ScaleGestureDetector detector)
	{
		super.onScaleEnd(detector);
		com.obnezo.app.util.TouchImageView.setState(imageView, com.obnezo.app.util.TouchImageView.State.NONE);
		// A scale inside the bounds is left alone: with max 3, ending at 3.4 animates to 3, while
		// ending at 2.5 posts nothing.
		boolean animateToZoomBoundary = false;
		float targetZoom = 0.0f;
		if (com.obnezo.app.util.TouchImageView.getNormalizedScale(imageView) > com.obnezo.app.util.TouchImageView.getMaxScale(imageView)) {
			targetZoom = com.obnezo.app.util.TouchImageView.getMaxScale(imageView);
			animateToZoomBoundary = true;
		} else if (com.obnezo.app.util.TouchImageView.getNormalizedScale(imageView) < com.obnezo.app.util.TouchImageView.getMinScale(imageView)) {
			targetZoom = com.obnezo.app.util.TouchImageView.getMinScale(imageView);
			animateToZoomBoundary = true;
		}
		if (animateToZoomBoundary) {
			// The spring-back pivots on the view centre rather than the pinch focus, and it passes
			// true as the last argument, as onScale does.
			ZoomAnimator animator = new ZoomAnimator(imageView, targetZoom, com.obnezo.app.util.TouchImageView.getViewWidth(imageView) / 2, com.obnezo.app.util.TouchImageView.getViewHeight(imageView) / 2, true);
			com.obnezo.app.util.TouchImageView.compatPostOnAnimation(imageView, animator);
		}
	}
}
