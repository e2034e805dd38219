/*
 * Paints a full-view mask in the background color with three framed regions: a filled info
 * rectangle along the top, a filled chat circle beneath it, and a transparent circular hole for
 * video. Colors and sizes are read from resources once in init, and one styled attribute picks
 * which side the info and chat regions sit on. onSizeChanged allocates an offscreen ARGB bitmap
 * and canvas matching the view. Until that buffer exists, onDraw only defers to super; after that,
 * it redraws every shape into the buffer and copies the buffer onto the view canvas.
 */
package com.obnezo.app.chat;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import com.lanrodex.bobsled.R;

import unnamed.Styleables;

/**
 * MultiChatOverlayView is an overlay View for the multi chat layout. It masks the background
 * and leaves framed cut outs for the info area, the chat area and the video area.
 */
public class MultiChatOverlayView extends View {

    /**
     * Set to 0 when the styled attribute reads "left", and to 1 for any other string or a missing
     * attribute; it stays 0 when the view is built without attributes. With 1, info and chat sit
     * at the left edge and video to their right; with 0, info and chat sit at the right edge and
     * video to their left.
     */
    private int alignLeft;  // alignment styleable from view attributes
    private int mediumColor;
    private int darkColor;
    private int backgroundColor;
    private int chatOverlayColor;
    private int infoOverlayColor;
    private float infoHeight;
    private float centerWidth;
    private float lineThick;
    private float lineThin;
    /**
     * Width of the whole ring band: two thick lines plus one thin. For example, thick 4 and thin 2
     * give 10, which holds a thin line, a background gap as wide as a thick line, and a thick
     * line.
     */
    private float totalLineWidth;

    private Paint clearPaint;
    private Paint strokePaint;
    private Paint fillPaint;
    /**
     * Offscreen layer the mask is composed in; it is null until the view first gets a nonzero
     * size.
     */
    private Bitmap buffer;
    private Canvas bufferCanvas;

    public MultiChatOverlayView(Context context) {
        super(context);
        init(context, null);
    }

    public MultiChatOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MultiChatOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Performs common initializations for all constructors.
     */
    private void init(Context context, AttributeSet attrs) {

        // object for clearing intersections on bitmap
        clearPaint = new Paint();
        // CLEAR sets covered pixels to fully transparent whatever the paint color, so shapes drawn
        // with this paint punch holes in the buffer.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);

        // object for drawing strokes
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);

        // object for drawing fills
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        // resources defining colors and sizing
        Resources res = context.getResources();
        backgroundColor = res.getColor(R.color.app_background_light);
        darkColor = res.getColor(R.color.app_dark);
        mediumColor = res.getColor(R.color.app_medium);
        chatOverlayColor = res.getColor(R.color.app_multichat_chat_overlay);
        infoOverlayColor = res.getColor(R.color.app_multichat_info_overlay);
        // getDimension returns values already scaled to pixels for the display, so all geometry in
        // onDraw is in pixels.
        infoHeight = res.getDimension(R.dimen.multichat_info_height);
        centerWidth = res.getDimension(R.dimen.multichat_center_width);
        lineThick = res.getDimension(R.dimen.multichat_line_thick);
        lineThin = res.getDimension(R.dimen.multichat_line_thin);
        totalLineWidth = lineThick * 2 + lineThin;

        // read attributes if provided
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(
                    attrs, Styleables.MultiChatOverlayView, 0, 0);
            try {
                // Reads index 0 of the styleable; a null string from an absent attribute also
                // yields 1.
                alignLeft = "left".equals(array.getString(0)) ?
                        0 : 1;
            } finally {
                // Recycling in finally returns the TypedArray even if reading throws.
                array.recycle();
            }
        }
    }

    /**
     * Override for size setup.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {

        // avoid buffer creation in intermediate, 0, sizes
        if ((w != oldW || h != oldH) && w > 0 && h > 0) {
            // A buffer is allocated only on a real size change with both sides positive, so passes
            // that report 0 or repeat the same size keep the existing buffer.
            buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
        }
        super.onSizeChanged(w, h, oldW, oldH);
    }

    /**
     * Draws the overlay into the buffer, then draws the buffer on the canvas.
     */
    @Override
    public void onDraw(Canvas canvas) {
        // Before the first usable size there is nothing to compose, so only the default drawing
        // runs.
        if (buffer == null || bufferCanvas == null) {
            super.onDraw(canvas);
            return;
        }

        // this creates a mask to leave a transparent hole for the remote view
        Resources res = getContext().getResources();
        Math.max((float) res.getDisplayMetrics().widthPixels,
                (float) res.getDisplayMetrics().heightPixels);
        float w = getWidth();
        float h = getHeight();
        // The width splits 60/40. The info rectangle and chat circle sit in the 40% column, and
        // the video circle touches the boundary of that column from the other side.
        float wChat = w * .6f;
        float wInfo = w * .4f;
        float x, y, r;

        // background clear then fill
        buffer.eraseColor(Color.TRANSPARENT);
        bufferCanvas.drawColor(backgroundColor);

        // the cut outs for information and video streams are defined based on alignment setting
        switch (alignLeft) {
            case 1:
                // draw info overlay
                r = Math.max(h - infoHeight, wInfo);
                x = wInfo / 2;
                y = infoHeight + r;
                // Clearing before filling makes a translucent overlay color show what lies under
                // the view instead of blending with the background.
                bufferCanvas.drawRect(0, 0, wInfo, infoHeight, clearPaint);
                fillPaint.setColor(infoOverlayColor);
                bufferCanvas.drawRect(0, 0, wInfo, infoHeight, fillPaint);

                // draw chat overlay
                bufferCanvas.drawCircle(x, y, r, clearPaint);
                fillPaint.setColor(chatOverlayColor);
                bufferCanvas.drawCircle(x, y, r, fillPaint);
                strokePaint.setStrokeWidth(totalLineWidth);
                strokePaint.setColor(backgroundColor);
                // Ring: a background band covers r - totalLineWidth to r, then a thin line runs
                // along its inner edge and a thick line along its outer edge, with a background
                // gap between. With total 10, thin 2 and thick 4, the thin line covers r-10 to r-8
                // and the thick line r-4 to r.
                bufferCanvas.drawCircle(x, y, r - totalLineWidth / 2, strokePaint);
                strokePaint.setStrokeWidth(lineThin);
                strokePaint.setColor(mediumColor);
                bufferCanvas.drawCircle(x, y, r - (totalLineWidth - lineThin / 2), strokePaint);
                strokePaint.setStrokeWidth(lineThick);
                bufferCanvas.drawCircle(x, y, r - lineThick / 2, strokePaint);

                // draw video overlay
                r = Math.max(wChat, centerWidth / 2 + h * h / (centerWidth * 8));
                // The center sits r to the right of the column boundary, so the circle's leftmost
                // point touches the info column.
                x = r + wInfo;
                y = h / 2;
                // The video circle is only cleared, not filled, which leaves a transparent hole.
                // Because it is drawn after the chat circle, its clear also cuts away any overlap
                // with it.
                bufferCanvas.drawCircle(x, y, r, clearPaint);
                strokePaint.setStrokeWidth(totalLineWidth);
                strokePaint.setColor(backgroundColor);
                bufferCanvas.drawCircle(x, y, r - totalLineWidth / 2, strokePaint);
                strokePaint.setStrokeWidth(lineThick);
                strokePaint.setColor(darkColor);
                bufferCanvas.drawCircle(x, y, r - lineThick / 2, strokePaint);
                strokePaint.setStrokeWidth(lineThin);
                bufferCanvas.drawCircle(x, y, r - (totalLineWidth - lineThin / 2), strokePaint);
                break;
            default:
                // draw info overlay
                r = Math.max(h - infoHeight, wInfo);
                // Mirror of case 1: the info column is the right 40%, and the video center sits r
                // to the left of wChat, so its rightmost point touches that column.
                x = w - wInfo / 2;
                y = infoHeight + r;
                bufferCanvas.drawRect(wChat, 0, w, infoHeight, clearPaint);
                fillPaint.setColor(infoOverlayColor);
                bufferCanvas.drawRect(wChat, 0, w, infoHeight, fillPaint);

                // draw chat overlay
                bufferCanvas.drawCircle(x, y, r, clearPaint);
                fillPaint.setColor(chatOverlayColor);
                bufferCanvas.drawCircle(x, y, r, fillPaint);
                strokePaint.setStrokeWidth(totalLineWidth);
                strokePaint.setColor(backgroundColor);
                bufferCanvas.drawCircle(x, y, r - totalLineWidth / 2, strokePaint);
                strokePaint.setStrokeWidth(lineThin);
                strokePaint.setColor(mediumColor);
                bufferCanvas.drawCircle(x, y, r - (totalLineWidth - lineThin / 2), strokePaint);
                strokePaint.setStrokeWidth(lineThick);
                bufferCanvas.drawCircle(x, y, r - lineThick / 2, strokePaint);

                // draw video overlay
                r = Math.max(wChat, centerWidth / 2 + h * h / (centerWidth * 8));
                x = wChat - r;
                y = h / 2;
                bufferCanvas.drawCircle(x, y, r, clearPaint);
                strokePaint.setStrokeWidth(totalLineWidth);
                strokePaint.setColor(backgroundColor);
                bufferCanvas.drawCircle(x, y, r - totalLineWidth / 2, strokePaint);
                strokePaint.setStrokeWidth(lineThick);
                strokePaint.setColor(darkColor);
                bufferCanvas.drawCircle(x, y, r - lineThick / 2, strokePaint);
                strokePaint.setStrokeWidth(lineThin);
                bufferCanvas.drawCircle(x, y, r - (totalLineWidth - lineThin / 2), strokePaint);
        }

        // run drawing on actual canvas, then super
        canvas.drawBitmap(buffer, 0, 0, null);
        super.onDraw(canvas);
    }
}
