package jp.wasabeef.recyclerview.animators;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;

/**
 * Stand-in for recyclerview-animators' LandingAnimator (jp.wasabeef.recyclerview.animators), which
 * is not served here. A RecyclerView item animator whose new items "land": they shrink from 1.5
 * times their size while fading in; removed items grow to 1.5 times while fading out. Moves and
 * changes are DefaultItemAnimator's. Additions start once the removals (and the moves or changes)
 * of the same pass are done.
 */
public class LandingAnimator extends DefaultItemAnimator {

    private static final float LANDING_SCALE = 1.5f;

    private final ArrayList<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> removeAnimations = new ArrayList<>();
    private final ArrayList<RecyclerView.ViewHolder> addAnimations = new ArrayList<>();
    private boolean pendingMovesOrChanges;

    public LandingAnimator() {
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        View view = holder.itemView;
        view.setAlpha(0f);
        view.setScaleX(LANDING_SCALE);
        view.setScaleY(LANDING_SCALE);
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        boolean pending = super.animateMove(holder, fromX, fromY, toX, toY);
        pendingMovesOrChanges |= pending;
        return pending;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            int fromX, int fromY, int toX, int toY) {
        boolean pending = super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
        pendingMovesOrChanges |= pending;
        return pending;
    }

    @Override
    public void runPendingAnimations() {
        boolean removals = !pendingRemovals.isEmpty();
        boolean movesOrChanges = pendingMovesOrChanges;
        pendingMovesOrChanges = false;

        ArrayList<RecyclerView.ViewHolder> holders = new ArrayList<>(pendingRemovals);
        pendingRemovals.clear();
        for (RecyclerView.ViewHolder holder : holders) {
            animateRemoveImpl(holder);
        }

        super.runPendingAnimations();

        if (!pendingAdditions.isEmpty()) {
            long delay = (removals ? getRemoveDuration() : 0)
                    + (movesOrChanges ? Math.max(getMoveDuration(), getChangeDuration()) : 0);
            holders = new ArrayList<>(pendingAdditions);
            pendingAdditions.clear();
            for (RecyclerView.ViewHolder holder : holders) {
                animateAddImpl(holder, delay);
            }
        }
    }

    private void animateRemoveImpl(final RecyclerView.ViewHolder holder) {
        final ViewPropertyAnimator animation = holder.itemView.animate();
        removeAnimations.add(holder);
        animation.setDuration(getRemoveDuration()).setStartDelay(0)
                .alpha(0f).scaleX(LANDING_SCALE).scaleY(LANDING_SCALE)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dispatchRemoveStarting(holder);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        finishRemove(holder);
                    }
                }).start();
    }

    private void animateAddImpl(final RecyclerView.ViewHolder holder, long delay) {
        final ViewPropertyAnimator animation = holder.itemView.animate();
        addAnimations.add(holder);
        animation.setDuration(getAddDuration()).setStartDelay(delay)
                .alpha(1f).scaleX(1f).scaleY(1f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                        dispatchAddStarting(holder);
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        finishAdd(holder);
                    }
                }).start();
    }

    /** Ends a running removal once, whether its animation ended, was cancelled or never started. */
    private void finishRemove(RecyclerView.ViewHolder holder) {
        if (!removeAnimations.remove(holder)) {
            return;
        }
        holder.itemView.animate().setListener(null).setStartDelay(0);
        resetView(holder.itemView);
        dispatchRemoveFinished(holder);
        dispatchAllFinishedWhenDone();
    }

    /** Ends a running addition once, whether its animation ended, was cancelled or never started. */
    private void finishAdd(RecyclerView.ViewHolder holder) {
        if (!addAnimations.remove(holder)) {
            return;
        }
        holder.itemView.animate().setListener(null).setStartDelay(0);
        resetView(holder.itemView);
        dispatchAddFinished(holder);
        dispatchAllFinishedWhenDone();
    }

    private static void resetView(View view) {
        view.setAlpha(1f);
        view.setScaleX(1f);
        view.setScaleY(1f);
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        if (pendingRemovals.remove(holder)) {
            resetView(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        if (pendingAdditions.remove(holder)) {
            resetView(holder.itemView);
            dispatchAddFinished(holder);
        }
        if (removeAnimations.contains(holder) || addAnimations.contains(holder)) {
            // A cancelled animation that had started calls its end listener; one still waiting
            // to start does not, so it is finished here.
            holder.itemView.animate().cancel();
            finishRemove(holder);
            finishAdd(holder);
        }
        super.endAnimation(holder);
    }

    @Override
    public void endAnimations() {
        for (int i = pendingRemovals.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = pendingRemovals.remove(i);
            resetView(holder.itemView);
            dispatchRemoveFinished(holder);
        }
        for (int i = pendingAdditions.size() - 1; i >= 0; i--) {
            RecyclerView.ViewHolder holder = pendingAdditions.remove(i);
            resetView(holder.itemView);
            dispatchAddFinished(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(removeAnimations)) {
            holder.itemView.animate().cancel();
            finishRemove(holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(addAnimations)) {
            holder.itemView.animate().cancel();
            finishAdd(holder);
        }
        pendingMovesOrChanges = false;
        dispatchAllFinishedWhenDone();
        super.endAnimations();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty()
                || !removeAnimations.isEmpty() || !addAnimations.isEmpty() || super.isRunning();
    }

    private void dispatchAllFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }
}
