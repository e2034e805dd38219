package android.support.v8.renderscript;

/**
 * Stand-in for the support library's Element (android.support.v8.renderscript), which is not
 * served here: the kind of one cell of an Allocation, unsigned bytes with 1 or 4 components.
 * Only the members the app calls.
 */
public class Element {

    private static final Element U8 = new Element(1, false);
    private static final Element U8_4 = new Element(4, false);
    private static final Element RGBA_8888 = new Element(4, true);

    /** Components per cell: 1 or 4. */
    final int vectorSize;
    /** True for a pixel (RGBA) element. */
    final boolean pixel;

    private Element(int vectorSize, boolean pixel) {
        this.vectorSize = vectorSize;
        this.pixel = pixel;
    }

    /** One unsigned byte. */
    public static Element U8(RenderScript rs) {
        return U8;
    }

    /** Four unsigned bytes. */
    public static Element U8_4(RenderScript rs) {
        return U8_4;
    }

    /** An RGBA pixel of four unsigned bytes. */
    public static Element RGBA_8888(RenderScript rs) {
        return RGBA_8888;
    }

    @Override
    public String toString() {
        return pixel ? "RGBA_8888" : vectorSize == 1 ? "U8" : "U8_4";
    }
}
