package android.support.v8.renderscript;

import android.graphics.Bitmap;

/**
 * Stand-in for the support library's Allocation (android.support.v8.renderscript), which is not
 * served here: a buffer of cells of one Type, kept in plain Java. A 4-component cell is held as
 * one packed ARGB int (as Bitmap.getPixels gives it), a 1-component cell as one byte. Only the
 * members the app calls.
 */
public class Allocation {

    /** The allocation is used by scripts. */
    public static final int USAGE_SCRIPT = 0x0001;

    /** Whether mipmaps are made for a bitmap (none here). */
    public enum MipmapControl {
        MIPMAP_NONE
    }

    private final Type type;
    /** The cells of a 4-component type, packed ARGB. */
    int[] pixels;
    /** The cells of a 1-component type. */
    byte[] bytes;

    private Allocation(Type type) {
        this.type = type;
        if (type.element.vectorSize == 4) {
            pixels = new int[type.getCount()];
        } else {
            bytes = new byte[type.getCount()];
        }
    }

    /** A two-dimensional RGBA_8888 allocation holding a copy of the bitmap's pixels. */
    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        int width = b.getWidth();
        int height = b.getHeight();
        Allocation allocation = new Allocation(new Type(Element.RGBA_8888(rs), width, height));
        b.getPixels(allocation.pixels, 0, width, 0, 0, width, height);
        return allocation;
    }

    public static Allocation createTyped(RenderScript rs, Type type) {
        return createTyped(rs, type, USAGE_SCRIPT);
    }

    public static Allocation createTyped(RenderScript rs, Type type, int usage) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        return new Allocation(type);
    }

    public Type getType() {
        return type;
    }

    /**
     * Copies d into the allocation: one byte a cell for a 1-component type, four bytes (R, G, B,
     * A) a cell for a 4-component one. d must hold at least the whole allocation.
     */
    public void copyFrom(byte[] d) {
        int count = type.getCount();
        if (bytes != null) {
            if (d.length < count) {
                throw new IllegalArgumentException("Array too small for allocation type.");
            }
            System.arraycopy(d, 0, bytes, 0, count);
        } else {
            if (d.length < count * 4) {
                throw new IllegalArgumentException("Array too small for allocation type.");
            }
            for (int i = 0; i < count; i++) {
                int o = i * 4;
                pixels[i] = (d[o + 3] & 0xff) << 24 | (d[o] & 0xff) << 16 | (d[o + 1] & 0xff) << 8 | (d[o + 2] & 0xff);
            }
        }
    }

    /** Copies the pixels of a two-dimensional 4-component allocation into b, which must be mutable and of the same size. */
    public void copyTo(Bitmap b) {
        if (pixels == null) {
            throw new IllegalArgumentException("Allocation is not a 4-component type: " + type);
        }
        int width = type.x;
        int height = Math.max(type.y, 1);
        if (b.getWidth() != width || b.getHeight() != height) {
            throw new IllegalArgumentException("Cannot update allocation from bitmap, sizes mismatch");
        }
        b.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** Releases the cells; the allocation can't be used afterwards. */
    public void destroy() {
        pixels = null;
        bytes = null;
    }
}
