/*
 * Animates a TouchImageView's zoom from its current normalized scale to a target over 500 ms on an
 * accelerate-decelerate curve. At the same time, it slides the pivot's bitmap point toward the
 * view centre. Construction sets the state to ANIMATE_ZOOM and records the start time. Each run
 * scales, translates and pushes the matrix, then posts itself again until the interpolated time
 * reaches 1, and finally sets the state back to NONE.
 */
package unnamed;

import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.obnezo.app.util.TouchImageView;

public final class ZoomAnimator implements Runnable
{
	private TouchImageView                     imageView;
	private AccelerateDecelerateInterpolator   interpolator;
	private long                               startTime;
	private final float DEFAULT_ZOOM_TIME = 500;
	private float                              startZoom;
	private float                              targetZoom;
	private float                              focusX;
	private float                              focusY;
	private boolean                            stretchToSuper;
	private PointF                             startPoint;
	private PointF                             endPoint;
	
	ZoomAnimator(TouchImageView view, float targetZoom, float pivotX, float pivotY, boolean stretchImageToSuper)
	{
		imageView = view;
		interpolator = new AccelerateDecelerateInterpolator();
		com.obnezo.app.util.TouchImageView.setState(imageView, com.obnezo.app.util.TouchImageView.State.ANIMATE_ZOOM);
		startTime = System.currentTimeMillis();
		startZoom = com.obnezo.app.util.TouchImageView.getNormalizedScale(view);
		this.targetZoom = targetZoom;
		stretchToSuper = stretchImageToSuper;
		// focusX and focusY keep the pivot in bitmap coordinates. startPoint is that bitmap point
		// mapped back to view coordinates, and it is where the slide begins.
		final PointF startPoint = com.obnezo.app.util.TouchImageView.transformCoordTouchToBitmap(imageView, pivotX, pivotY);
		focusX = startPoint.x;
		focusY = startPoint.y;
		this.startPoint = com.obnezo.app.util.TouchImageView.transformCoordBitmapToTouch(imageView, focusX, focusY);
		endPoint = new PointF(com.obnezo.app.util.TouchImageView.getViewWidth(imageView) / 2, com.obnezo.app.util.TouchImageView.getViewHeight(imageView) / 2);
	}
	
	@Override
	public final void run()
	{
		final float t = interpolate();
		// The goal scale is divided by the current scale to get a relative factor. From 1 toward 3
		// at t 0.5 the goal is 2, and at a current scale of 1.6 the factor passed is 1.25.
		final double scale = (startZoom + t * (targetZoom - startZoom)) / com.obnezo.app.util.TouchImageView.getNormalizedScale(imageView);
		com.obnezo.app.util.TouchImageView.scaleImage(imageView, scale, focusX, focusY, stretchToSuper);
		final float targetX = startPoint.x + (endPoint.x - startPoint.x) * t;
		final float targetY = startPoint.y + (endPoint.y - startPoint.y) * t;
		// After scaling, the focus point is located again, and the matrix is shifted so that point
		// sits at fraction t along the line from startPoint to endPoint.
		final PointF curr = com.obnezo.app.util.TouchImageView.transformCoordBitmapToTouch(imageView, focusX, focusY);
		com.obnezo.app.util.TouchImageView.getTouchMatrix(imageView).postTranslate(targetX - curr.x, targetY - curr.y);
		com.obnezo.app.util.TouchImageView.fixScaleTrans(imageView);
		imageView.setImageMatrix(com.obnezo.app.util.TouchImageView.getTouchMatrix(imageView));
		if (t < 1.0f) {
			com.obnezo.app.util.TouchImageView.compatPostOnAnimation(imageView, this);
		} else {
			com.obnezo.app.util.TouchImageView.setState(imageView, com.obnezo.app.util.TouchImageView.State.NONE);
		}
	}
	
	private float interpolate()
	{
		// Elapsed time over 500 ms, capped at 1 so the last frame lands exactly on the target. 250
		// ms gives 0.5, which the curve keeps at 0.5, and 700 ms gives 1.
		float t = ((float) (System.currentTimeMillis() - startTime)) / DEFAULT_ZOOM_TIME;
		t = Math.min(1.0f, t);
		t = interpolator.getInterpolation(t);
		return t;
	}
}
