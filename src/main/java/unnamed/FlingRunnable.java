/*
 * Animates a fling of a TouchImageView's image. The gesture velocity goes to a scroller bounded by
 * how far the image overflows the view, and on each animation frame the scroller's movement is
 * applied to the view's touch matrix. GestureListener creates and posts it. Construction sets the
 * view's state to FLING, and cancelFling sets it back to NONE. Each run posts itself again while
 * the scroller has more to compute; once the scroller reports finished, the reference is cleared
 * and cancelFling does nothing.
 */
package unnamed;

import android.graphics.Matrix;

import com.obnezo.app.util.TouchImageView;

/**
 * A {@link Runnable} for animating the {@link com.obnezo.app.util.TouchImageView}'s
 * fling.
 *
 */
public final class FlingRunnable implements Runnable
{
	private ScrollerCompat     scroller;
	private int                lastX;
	private int                lastY;
	private TouchImageView   imageView;
	
	FlingRunnable(TouchImageView view, final int velocityX, final int velocityY)
	{
		imageView = view;
		com.obnezo.app.util.TouchImageView.setState(imageView, com.obnezo.app.util.TouchImageView.State.FLING);
		scroller = new ScrollerCompat(com.obnezo.app.util.TouchImageView.getViewContext(imageView));
		// Copies the current matrix into the view's shared values array, and the start translation
		// is read from that array.
		com.obnezo.app.util.TouchImageView.getTouchMatrix(imageView).getValues(com.obnezo.app.util.TouchImageView.getMatrixValues(imageView));
final int startX = (int) com.obnezo.app.util.TouchImageView.getMatrixValues(imageView)[Matrix.MTRANS_X];
		final int startY = (int) com.obnezo.app.util.TouchImageView.getMatrixValues(imageView)[Matrix.MTRANS_Y];
		final int minX, maxX, minY, maxY;
		// An image wider than the view may translate from view width minus image width up to 0, so
		// image 1500 and view 1000 allow -500 to 0. Otherwise min and max both equal the start,
		// and the fling cannot move the image on that axis.
		if (com.obnezo.app.util.TouchImageView.getImageWidth(imageView) > com.obnezo.app.util.TouchImageView.getViewWidth(imageView)) {
			minX = com.obnezo.app.util.TouchImageView.getViewWidth(imageView) - (int) com.obnezo.app.util.TouchImageView.getImageWidth(imageView);
			maxX = 0;
		} else {
			minX = maxX = startX;
		}
		if (com.obnezo.app.util.TouchImageView.getImageHeight(imageView) > com.obnezo.app.util.TouchImageView.getViewHeight(imageView)) {
			minY = com.obnezo.app.util.TouchImageView.getViewHeight(imageView) - (int) com.obnezo.app.util.TouchImageView.getImageHeight(imageView);
			maxY = 0;
		} else {
			minY = maxY = startY;
		}
		if (scroller.legacy)
			scroller.scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
		else {
			scroller.overScroller.fling(startX, startY, velocityX, velocityY, minX,
					maxX, minY, maxY);
		}
		lastX = startX;
		lastY = startY;
	}
	
	public final void cancelFling()
	{
		if (scroller != null) {
			com.obnezo.app.util.TouchImageView.setState(imageView, com.obnezo.app.util.TouchImageView.State.NONE);
			if (scroller.legacy)
				scroller.scroller.forceFinished(true);
			else
				scroller.overScroller.forceFinished(true);
		}
	}
	
	@Override
	public final void run()
	{
		if (scroller.legacy) {
			if (scroller.scroller.isFinished()) {
				scroller = null;
				return;
			}
		} else {
			if (scroller.overScroller.isFinished()) {
				scroller = null;
				return;
			}
		}
		final boolean more;
		if (scroller.legacy)
			more = scroller.scroller.computeScrollOffset();
		else {
			more = scroller.overScroller.computeScrollOffset();
		}
		final int newX, newY;
		if (scroller.legacy)
			newX = scroller.scroller.getCurrX();
		else 
			newX = scroller.overScroller.getCurrX();
		if (scroller.legacy)
			newY = scroller.scroller.getCurrY();
		else
			newY = scroller.overScroller.getCurrY();
		// postTranslate is relative, so only the step since the previous frame is applied, not the
		// absolute scroller position.
		final int transX = newX - lastX;
		final int transY = newY - lastY;
		// Once computeScrollOffset returns false, this frame's step is skipped and the runnable is
		// not posted again.
		if (more) {
			lastX = newX;
			lastY = newY;
			com.obnezo.app.util.TouchImageView.getTouchMatrix(imageView).postTranslate(transX, transY);
			com.obnezo.app.util.TouchImageView.fixTrans(imageView);
			imageView.setImageMatrix(com.obnezo.app.util.TouchImageView.getTouchMatrix(imageView));
			com.obnezo.app.util.TouchImageView.compatPostOnAnimation(imageView, this);
		}
	}
}
