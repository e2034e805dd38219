/*
 * Animation listener that makes the given view invisible, still taking layout space, when the
 * animation ends.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;

public final class HideOnAnimationEndListener extends BaseAnimationListener {

    private View view;
    
    public HideOnAnimationEndListener(View view) {
        super();
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation anim) {
        this.view.setVisibility(View.INVISIBLE);
    }
}
