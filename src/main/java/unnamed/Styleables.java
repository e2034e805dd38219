package unnamed;

import com.lanrodex.bobsled.R;

/**
 * The attribute arrays that the messaging views read their XML attributes with. They are declared
 * in res/values/attrs_messaging.xml; a view reads each value by its index in the array.
 */
public final class Styleables {
    /** 0 progress color, 1 background color, 2 alpha, 3 stroke width, 4 progress, 5 show background */
    public static final int[] AudioClipProgressArch = R.styleable.AudioClipProgressArch;
    /** 0 layout, 1 error placeholder, 2 avatar width, 3 avatar height (dimension resources) */
    public static final int[] AudioClipView = R.styleable.AudioClipView;
    /** 0 alignment, "left" or "right" */
    public static final int[] MultiChatOverlayView = R.styleable.MultiChatOverlayView;
    /** 0 android:layout_gravity */
    public static final int[] ChatTextLayout = R.styleable.ChatTextLayout;

    private Styleables() {
    }
}
