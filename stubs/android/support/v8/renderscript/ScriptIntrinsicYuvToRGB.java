package android.support.v8.renderscript;

/**
 * Stand-in for the support library's ScriptIntrinsicYuvToRGB (android.support.v8.renderscript),
 * which is not served here: converts an NV21 frame (the camera preview format: a full-size Y
 * plane, then interleaved V and U samples for each 2x2 block) held in a U8 allocation into the
 * opaque RGBA pixels of the output allocation, whose X and Y give the frame's size. Computed in
 * plain Java with the BT.601 video-range integer formulas. Only the members the app calls.
 */
public class ScriptIntrinsicYuvToRGB {

    private Allocation input;

    private ScriptIntrinsicYuvToRGB() {
    }

    /** e is the output element, a 4-component one (U8_4, RGBA_8888). */
    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        if (e == null || e.vectorSize != 4) {
            throw new IllegalArgumentException("Unsupported element type.");
        }
        return new ScriptIntrinsicYuvToRGB();
    }

    /** The NV21 bytes, a U8 allocation. */
    public void setInput(Allocation ain) {
        if (ain.bytes == null) {
            throw new IllegalArgumentException("Input must be a U8 allocation.");
        }
        this.input = ain;
    }

    /** Converts the input into aout; samples missing from a short input count as black, neutral chroma. */
    public void forEach(Allocation aout) {
        if (input == null) {
            throw new IllegalStateException("Input not set.");
        }
        if (aout.pixels == null) {
            throw new IllegalArgumentException("Output must be a 4-component allocation.");
        }
        Type out = aout.getType();
        int width = out.x;
        int height = Math.max(out.y, 1);
        byte[] data = input.bytes;
        int chromaStart = width * height;
        int chromaStride = (width + 1) / 2 * 2;

        for (int y = 0; y < height; y++) {
            int chromaRow = chromaStart + (y >> 1) * chromaStride;
            for (int x = 0; x < width; x++) {
                int luma = sample(data, y * width + x, 16);
                int chroma = chromaRow + (x & ~1);
                int v = sample(data, chroma, 128);
                int u = sample(data, chroma + 1, 128);
                aout.pixels[y * width + x] = toArgb(luma, u, v);
            }
        }
    }

    private static int sample(byte[] data, int index, int missing) {
        return index < data.length ? data[index] & 0xff : missing;
    }

    /** BT.601 video range: Y 16..235, U and V centred on 128. */
    private static int toArgb(int yValue, int uValue, int vValue) {
        int y = yValue - 16;
        int u = uValue - 128;
        int v = vValue - 128;
        int r = clamp((298 * y + 409 * v + 128) >> 8);
        int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
        int b = clamp((298 * y + 516 * u + 128) >> 8);
        return 0xff000000 | r << 16 | g << 8 | b;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /** Releases the script; it can't be used afterwards. */
    public void destroy() {
        input = null;
    }
}
