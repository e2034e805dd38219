/*
 * Shows a date label that fades away one second after it appears, driven by the state in
 * animationState: 0 hidden, 2 showing, 1 shown and waiting, 3 hiding. An animation that starts in
 * state 0 moves to 2, and its end moves to 1 and posts hideRunnable after 1000 ms. hideRunnable
 * fades alpha and translation to 0; its start moves 1 to 3, and its end moves 3 to 0 and sets the
 * view to GONE.
 */
package com.obnezo.app.chat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

public class ChatDateView extends TextView {
   Handler handler;
   int animationState;
   Runnable hideRunnable;
   AnimatorListenerAdapter fadeListener;

   public ChatDateView(Context context) {
      super(context);
      this.initHelpers();
   }

   public ChatDateView(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initHelpers();
   }

   public ChatDateView(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
      this.initHelpers();
   }

   private void initHelpers() {
      this.handler = new Handler();
      this.hideRunnable = new Runnable() {
         @Override
         public final void run() {
            if (ChatDateView.this.animationState == 1) {
               // Removing pending copies keeps at most one hide queued, and the state check makes
               // a late run harmless once hiding has begun.
               ChatDateView.this.handler.removeCallbacks(ChatDateView.this.hideRunnable);
               ViewPropertyAnimator animator = ChatDateView.this.animate();
               animator.cancel();
               animator.alpha(0.0F);
               animator.translationY(0.0F);
               // The listener is attached before the animation starts on the next frame, so its
               // callbacks drive the state changes.
               animator.setListener(ChatDateView.this.fadeListener);
            }

         }
      };
      this.fadeListener = new AnimatorListenerAdapter() {
         @Override
         public final void onAnimationStart(Animator animation) {
            super.onAnimationEnd(animation);
            switch(ChatDateView.this.animationState) {
            case 0:
               ChatDateView.this.animationState = 2;
               break;
            case 1:
               ChatDateView.this.animationState = 3;
               break;
            case 2:
            default:
            }

         }

         @Override
         public final void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            switch(ChatDateView.this.animationState) {
            case 2:
               ChatDateView.this.handler.removeCallbacks(ChatDateView.this.hideRunnable);
               // Any earlier pending hide is dropped, so the one-second wait restarts from this
               // end.
               ChatDateView.this.handler.postDelayed(ChatDateView.this.hideRunnable, 1000L);
               ChatDateView.this.animationState = 1;
               break;
            case 3:
               ChatDateView.this.animationState = 0;
               ChatDateView.this.setVisibility(View.GONE);
               break;
            default:
            }

         }
      };
   }
}
