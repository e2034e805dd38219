package com.obnezo.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import unnamed.FlingRunnable;
import unnamed.GestureListener;
import unnamed.ScaleListener;
import unnamed.TouchListener;

/**
 * An ImageView whose picture can be zoomed with a pinch or a double tap, and moved with a drag or
 * a fling. The picture first fits the view; the zoom runs from 1 (fitted) to 3. TouchListener,
 * ScaleListener, GestureListener, FlingRunnable and ZoomAnimator do the touch work through the
 * static accessors below.
 */
public class TouchImageView extends ImageView {

    /**
     * What the touch handling is doing.
     */
    public enum State {
        NONE,
        DRAG,
        ZOOM,
        FLING,
        ANIMATE_ZOOM
    }

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;
    /** A pinch may go this far past the bounds before it springs back */
    private static final float SUPER_MIN_MULTIPLIER = 0.75f;
    private static final float SUPER_MAX_MULTIPLIER = 1.25f;

    private Matrix matrix;
    private final float[] matrixValues = new float[9];
    private State state = State.NONE;
    private FlingRunnable fling;
    /** Zoom relative to the fitted picture: 1 is fitted */
    private float normalizedScale = 1f;
    private int viewWidth;
    private int viewHeight;
    /** Size of the picture when fitted, at zoom 1 */
    private float matchViewWidth;
    private float matchViewHeight;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnTouchListener userTouchListener;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this, (byte) 0));
        gestureDetector = new GestureDetector(context, new GestureListener(this, (byte) 0));
        matrix = new Matrix();
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);
        super.setOnTouchListener(new TouchListener(this, (byte) 0));
    }

    /**
     * The listener hears every touch after the zoom and drag handling.
     */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImageToView();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImageToView();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImageToView();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        fitImageToView();
    }

    /**
     * A new view size fits the picture again; a layout pass at the same size keeps the zoom.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (viewWidth != getMeasuredWidth() || viewHeight != getMeasuredHeight()) {
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
            fitImageToView();
        }
    }

    /**
     * Fits the whole picture into the view, centred, and resets the zoom to 1.
     */
    private void fitImageToView() {
        Drawable drawable = getDrawable();
        if (matrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.min((float) viewWidth / drawableWidth, (float) viewHeight / drawableHeight);
        float redundantX = viewWidth - scale * drawableWidth;
        float redundantY = viewHeight - scale * drawableHeight;
        matchViewWidth = viewWidth - redundantX;
        matchViewHeight = viewHeight - redundantY;
        normalizedScale = 1f;
        matrix.setScale(scale, scale);
        matrix.postTranslate(redundantX / 2, redundantY / 2);
        fixTrans(this);
        setImageMatrix(matrix);
    }

    /**
     * How far a translation must move to keep the content inside the view (when it is smaller,
     * inside its free space), or 0.
     */
    private static float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans;
        float maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0;
        }
        if (trans < minTrans) {
            return -trans + minTrans;
        }
        if (trans > maxTrans) {
            return -trans + maxTrans;
        }
        return 0;
    }

    // Accessors for the touch helpers

    public static ScaleGestureDetector getScaleDetector(TouchImageView view) {
        return view.scaleDetector;
    }

    public static GestureDetector getGestureDetector(TouchImageView view) {
        return view.gestureDetector;
    }

    /** No outside listener hears the image's taps: the image's own gestures handle them. */
    public static GestureDetector.OnDoubleTapListener getDoubleTapListener(TouchImageView view) {
        return null;
    }

    public static OnTouchListener getUserTouchListener(TouchImageView view) {
        return view.userTouchListener;
    }

    public static State getState(TouchImageView view) {
        return view.state;
    }

    public static void setState(TouchImageView view, State state) {
        view.state = state;
    }

    public static FlingRunnable getFling(TouchImageView view) {
        return view.fling;
    }

    public static void setFling(TouchImageView view, FlingRunnable fling) {
        view.fling = fling;
    }

    public static Context getViewContext(TouchImageView view) {
        return view.getContext();
    }

    public static Matrix getTouchMatrix(TouchImageView view) {
        return view.matrix;
    }

    /**
     * The array that getValues of the touch matrix is read into.
     */
    public static float[] getMatrixValues(TouchImageView view) {
        return view.matrixValues;
    }

    public static int getViewWidth(TouchImageView view) {
        return view.viewWidth;
    }

    public static int getViewHeight(TouchImageView view) {
        return view.viewHeight;
    }

    /**
     * Width of the picture on screen at the current zoom.
     */
    public static float getImageWidth(TouchImageView view) {
        return view.matchViewWidth * view.normalizedScale;
    }

    public static float getImageHeight(TouchImageView view) {
        return view.matchViewHeight * view.normalizedScale;
    }

    public static float getNormalizedScale(TouchImageView view) {
        return view.normalizedScale;
    }

    public static float getMinScale(TouchImageView view) {
        return MIN_SCALE;
    }

    public static float getMaxScale(TouchImageView view) {
        return MAX_SCALE;
    }

    /**
     * A drag moves the picture only along an axis where it is larger than the view.
     */
    public static float getFixDragTrans(float delta, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            return 0;
        }
        return delta;
    }

    /**
     * Moves the picture back so it covers the view where it can.
     */
    public static void fixTrans(TouchImageView view) {
        view.matrix.getValues(view.matrixValues);
        float transX = view.matrixValues[Matrix.MTRANS_X];
        float transY = view.matrixValues[Matrix.MTRANS_Y];
        float fixTransX = getFixTrans(transX, view.viewWidth, getImageWidth(view));
        float fixTransY = getFixTrans(transY, view.viewHeight, getImageHeight(view));
        if (fixTransX != 0 || fixTransY != 0) {
            view.matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Like fixTrans, and centres the picture along an axis where it is smaller than the view.
     */
    public static void fixScaleTrans(TouchImageView view) {
        fixTrans(view);
        view.matrix.getValues(view.matrixValues);
        if (getImageWidth(view) < view.viewWidth) {
            view.matrixValues[Matrix.MTRANS_X] = (view.viewWidth - getImageWidth(view)) / 2;
        }
        if (getImageHeight(view) < view.viewHeight) {
            view.matrixValues[Matrix.MTRANS_Y] = (view.viewHeight - getImageHeight(view)) / 2;
        }
        view.matrix.setValues(view.matrixValues);
    }

    /**
     * Multiplies the zoom by deltaScale around the focus point, within the zoom bounds; with
     * stretchImageToSuper a little beyond them, as while pinching.
     */
    public static void scaleImage(TouchImageView view, double deltaScale, float focusX, float focusY, boolean stretchImageToSuper) {
        float lowerScale = MIN_SCALE;
        float upperScale = MAX_SCALE;
        if (stretchImageToSuper) {
            lowerScale = MIN_SCALE * SUPER_MIN_MULTIPLIER;
            upperScale = MAX_SCALE * SUPER_MAX_MULTIPLIER;
        }
        float origScale = view.normalizedScale;
        view.normalizedScale *= deltaScale;
        if (view.normalizedScale > upperScale) {
            view.normalizedScale = upperScale;
            deltaScale = upperScale / origScale;
        } else if (view.normalizedScale < lowerScale) {
            view.normalizedScale = lowerScale;
            deltaScale = lowerScale / origScale;
        }
        view.matrix.postScale((float) deltaScale, (float) deltaScale, focusX, focusY);
        fixScaleTrans(view);
    }

    /**
     * The picture point (in drawable pixels) under a point of the view, kept inside the picture.
     */
    public static PointF transformCoordTouchToBitmap(TouchImageView view, float x, float y) {
        view.matrix.getValues(view.matrixValues);
        Drawable drawable = view.getDrawable();
        float origWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
        float origHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
        float imageWidth = getImageWidth(view);
        float imageHeight = getImageHeight(view);
        float finalX = imageWidth > 0 ? (x - view.matrixValues[Matrix.MTRANS_X]) * origWidth / imageWidth : 0;
        float finalY = imageHeight > 0 ? (y - view.matrixValues[Matrix.MTRANS_Y]) * origHeight / imageHeight : 0;
        finalX = Math.min(Math.max(finalX, 0), origWidth);
        finalY = Math.min(Math.max(finalY, 0), origHeight);
        return new PointF(finalX, finalY);
    }

    /**
     * The point of the view that shows a picture point (in drawable pixels).
     */
    public static PointF transformCoordBitmapToTouch(TouchImageView view, float bx, float by) {
        view.matrix.getValues(view.matrixValues);
        Drawable drawable = view.getDrawable();
        float origWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
        float origHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
        float px = origWidth > 0 ? bx / origWidth : 0;
        float py = origHeight > 0 ? by / origHeight : 0;
        float finalX = view.matrixValues[Matrix.MTRANS_X] + getImageWidth(view) * px;
        float finalY = view.matrixValues[Matrix.MTRANS_Y] + getImageHeight(view) * py;
        return new PointF(finalX, finalY);
    }

    /**
     * Runs the runnable on the next animation frame.
     */
    public static void compatPostOnAnimation(TouchImageView view, Runnable runnable) {
        ViewCompat.postOnAnimation(view, runnable);
    }
}
