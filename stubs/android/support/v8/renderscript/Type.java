package android.support.v8.renderscript;

/**
 * Stand-in for the support library's Type (android.support.v8.renderscript), which is not served
 * here: the element and the X and Y sizes of an Allocation. Only the members the app calls.
 */
public class Type {

    final Element element;
    final int x;
    /** 0 for a one-dimensional type. */
    final int y;

    Type(Element element, int x, int y) {
        this.element = element;
        this.x = x;
        this.y = y;
    }

    /** Number of cells. */
    final int getCount() {
        return x * Math.max(y, 1);
    }

    /** Builds a Type. */
    public static class Builder {
        private final Element element;
        private int x = 1;
        private int y;

        public Builder(RenderScript rs, Element e) {
            if (e == null) {
                throw new NullPointerException("element");
            }
            this.element = e;
        }

        public Builder setX(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("Values of less than 1 for Dimension X are not valid.");
            }
            x = value;
            return this;
        }

        public Builder setY(int value) {
            if (value < 1) {
                throw new IllegalArgumentException("Values of less than 1 for Dimension Y are not valid.");
            }
            y = value;
            return this;
        }

        public Type create() {
            return new Type(element, x, y);
        }
    }

    @Override
    public String toString() {
        return "Type{" + element + ", x=" + x + ", y=" + y + "}";
    }
}
