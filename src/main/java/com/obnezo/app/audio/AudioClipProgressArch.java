/*
 * Custom view that strokes a ring-shaped progress arc inside its padded area, optionally over a
 * full background circle. Colours, stroke width, alpha, starting progress and the background flag
 * come either from defaults or from styled attributes read at construction. Both paints are built
 * once in initialize, onSizeChanged then fixes the square drawing bounds, and onDraw turns the
 * current progress field into a sweep from the top. The owning view writes progress directly and
 * must invalidate to see the change.
 */
package com.obnezo.app.audio;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import unnamed.Styleables;

public class AudioClipProgressArch extends View{

    private Paint progressPaint;
    private Paint backgroundPaint;
    private int defaultProgressColor = Color.RED;
    private int defaultBackgroundColor = Color.WHITE;
    private int progressColor;
    private int backgroundColor;
    private int alpha;
    private float strokeWidth;
    private RectF bounds;
    private Path path;
    private boolean showBackground;
    /**
     * Fraction of a full turn, where 0 is empty and 1 is a full circle; package-visible so
     * AudioClipView can assign it without a setter.
     */
    float progress;

    public AudioClipProgressArch(Context context) {
        super(context);
        // Code-only construction leaves showBackground false and progress at 0.
        strokeWidth = 1;
        progressColor = defaultProgressColor;
        backgroundColor = defaultBackgroundColor;
        alpha = 255;
        initialize();
    }

    public AudioClipProgressArch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attribute indices 0 to 5 are read positionally from the Styleables array, so their order
        // must match that array's declaration.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, Styleables.AudioClipProgressArch, 0, 0);
        try {
            strokeWidth = attributes.getDimension(3, 1);
            progressColor = attributes.getColor(0, defaultProgressColor);
            backgroundColor = attributes.getColor(1, defaultBackgroundColor);
            progress = attributes.getFloat(4, 0f);
            alpha = attributes.getInt(2, 255);

            showBackground = attributes.getBoolean(5, false);
        } finally {
            // Recycled in finally so the TypedArray is returned even if a getter throws.
            attributes.recycle();
        }
        initialize();
    }

    public float getProgress() {
        return progress;
    }

    /**
     * Must run after the fields are set, because configurePaint copies the current colour, alpha
     * and stroke width into each paint.
     */
    private void initialize() {
        progressPaint = new Paint();
        backgroundPaint = new Paint();

        configurePaint(progressPaint, progressColor);
        configurePaint(backgroundPaint, backgroundColor);
        path = new Path();
    }

    private void configurePaint(Paint paint, int color) {
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setColor(color);
        // Called after setColor, so this alpha replaces whatever alpha the colour carried.
        paint.setAlpha(alpha);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        float xpad = (float) (getPaddingLeft() + getPaddingRight());
        float ypad = (float) (getPaddingTop() + getPaddingBottom());

        float width = (float) newWidth - xpad;
        float height = (float) newHeight - ypad;

        // The stroke is centred on the arc's edge, so shrinking by one stroke width and offsetting
        // by half keeps it unclipped; e.g. width 100, height 60, no padding, stroke 4 gives
        // diameter 56 and an offset of (22, 2).
        float diameter = Math.min(width, height) - strokeWidth;

        bounds = new RectF(0.0f, 0.0f, diameter, diameter);

        // center the square arc bounds inside the padded area
        if (width > height) {
            bounds.offset(width/2.0f - height/2.0f + getPaddingLeft() + strokeWidth/2, getPaddingTop() + strokeWidth/2);
        } else {
            bounds.offset(getPaddingLeft() + strokeWidth/2, height/2.0f - width/2.0f + getPaddingTop() + strokeWidth/2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showBackground) {
            path.addArc(bounds, 0, 360);
            canvas.drawPath(path, backgroundPaint);
        }
        // Clears the background circle so the progress stroke below is drawn with only its own
        // arc.
        path.reset();
        // Angle 270 is the top of the circle, so progress 0.25 sweeps 90 degrees clockwise to the
        // right side.
        path.addArc(bounds, 270, 360 * progress);
        canvas.drawPath(path, progressPaint);
    }
}
