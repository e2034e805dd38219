/*
 * Body text plus a rectangle given by two corners.
 */
package com.obnezo.poppers.sdk.data;

public class PoppersMessagePlaceholderContent {
    public String body;
    public int x1;
    public int x2;
    public int y1;
    public int y2;

    public PoppersMessagePlaceholderContent() {
    }

    /**
     * True only for non-negative x1 and y1 with positive width and height. For example, y1=5 and
     * y2=5 fails.
     */
    public boolean validateCoordinates() {
        return this.x1 >= 0 && this.x2 - this.x1 > 0 && this.y1 >= 0 && this.y2 - this.y1 > 0;
    }
}
