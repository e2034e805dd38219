package android.support.v8.renderscript;

/**
 * Stand-in for the support library's ScriptIntrinsicBlur (android.support.v8.renderscript), which
 * is not served here: a Gaussian blur of a 4-component allocation, computed in plain Java. As with
 * the real intrinsic the radius is 0 < r <= 25 (default 5) and sigma is 0.4 * r + 0.6; colours are
 * blurred premultiplied by alpha and edges are clamped. Only the members the app calls.
 */
public class ScriptIntrinsicBlur {

    private float radius = 5f;
    private Allocation input;

    private ScriptIntrinsicBlur() {
    }

    /** e is the element of the allocations blurred; the stand-in takes 4-component ones (U8_4, RGBA_8888). */
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        if (e == null || e.vectorSize != 4) {
            throw new IllegalArgumentException("Unsupported element type.");
        }
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0 || radius > 25) {
            throw new IllegalArgumentException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation ain) {
        this.input = ain;
    }

    /** Blurs the input into aout, which must have the input's size. */
    public void forEach(Allocation aout) {
        if (input == null) {
            throw new IllegalStateException("Input not set.");
        }
        Type in = input.getType();
        Type out = aout.getType();
        if (input.pixels == null || aout.pixels == null || in.x != out.x || Math.max(in.y, 1) != Math.max(out.y, 1)) {
            throw new IllegalArgumentException("Input and output allocations do not match.");
        }
        int width = in.x;
        int height = Math.max(in.y, 1);
        float[] kernel = kernel(radius);
        int reach = kernel.length / 2;
        int count = width * height;

        // Premultiplied channels: a, r, g, b.
        float[][] channels = new float[4][count];
        for (int i = 0; i < count; i++) {
            int c = input.pixels[i];
            float a = (c >>> 24) / 255f;
            channels[0][i] = c >>> 24;
            channels[1][i] = ((c >> 16) & 0xff) * a;
            channels[2][i] = ((c >> 8) & 0xff) * a;
            channels[3][i] = (c & 0xff) * a;
        }

        float[] line = new float[count];
        for (float[] channel : channels) {
            // Horizontal pass into line, then vertical pass back into channel.
            for (int y = 0; y < height; y++) {
                int row = y * width;
                for (int x = 0; x < width; x++) {
                    float sum = 0;
                    for (int k = -reach; k <= reach; k++) {
                        int sx = Math.min(width - 1, Math.max(0, x + k));
                        sum += kernel[k + reach] * channel[row + sx];
                    }
                    line[row + x] = sum;
                }
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    float sum = 0;
                    for (int k = -reach; k <= reach; k++) {
                        int sy = Math.min(height - 1, Math.max(0, y + k));
                        sum += kernel[k + reach] * line[sy * width + x];
                    }
                    channel[y * width + x] = sum;
                }
            }
        }

        for (int i = 0; i < count; i++) {
            float alpha = channels[0][i];
            int a = clamp(Math.round(alpha));
            if (a == 0) {
                aout.pixels[i] = 0;
                continue;
            }
            // Back from premultiplied: c = cp * 255 / alpha.
            float unpremultiply = 255f / alpha;
            int r = clamp(Math.round(channels[1][i] * unpremultiply));
            int g = clamp(Math.round(channels[2][i] * unpremultiply));
            int b = clamp(Math.round(channels[3][i] * unpremultiply));
            aout.pixels[i] = a << 24 | r << 16 | g << 8 | b;
        }
    }

    /** Normalised Gaussian weights from -ceil(radius) to ceil(radius). */
    private static float[] kernel(float radius) {
        float sigma = 0.4f * radius + 0.6f;
        int reach = (int) Math.ceil(radius);
        float[] kernel = new float[reach * 2 + 1];
        float total = 0;
        for (int i = -reach; i <= reach; i++) {
            float w = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            kernel[i + reach] = w;
            total += w;
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= total;
        }
        return kernel;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : v > 255 ? 255 : v;
    }

    /** Releases the script; it can't be used afterwards. */
    public void destroy() {
        input = null;
    }
}
