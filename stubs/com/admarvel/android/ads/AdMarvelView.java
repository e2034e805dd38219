package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.util.Map;

/**
 * Stand-in for the AdMarvel ads SDK's AdMarvelView (com.admarvel.android.ads), which is not
 * served here. No ads are served and nothing is sent: a plain empty view (no size of its own),
 * and each ad request is answered on the main thread with onRequestAd and then
 * onFailedToReceiveAd(NO_AD_FOUND). Only the members the app calls.
 */
public class AdMarvelView extends View {

    /** The error code given with ErrorReason.NO_AD_FOUND ("no content", as no ad is served). */
    public static final int NO_AD_FOUND_CODE = 204;

    /** Hears about ad requests and what became of them. */
    public interface AdMarvelViewListener {
        void onReceiveAd(AdMarvelView adMarvelView);

        void onFailedToReceiveAd(AdMarvelView adMarvelView, int errorCode, AdMarvelUtils.ErrorReason errorReason);

        void onClickAd(AdMarvelView adMarvelView, String clickUrl);

        void onRequestAd(AdMarvelView adMarvelView);

        void onExpand();

        void onClose();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdMarvelViewListener listener;
    private boolean destroyed;

    public AdMarvelView(Context context) {
        super(context);
    }

    public AdMarvelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdMarvelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Called when the ad screens start; nothing to set up as no network is mediated. */
    public static void initialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    /** Called when the ad screens stop. */
    public static void uninitialize(Activity activity, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
    }

    /** Called when the hosting screen pauses. */
    public static void pause(Activity activity, String adNetwork, AdMarvelView view) {
    }

    /** Called when the hosting screen resumes. */
    public static void resume(Activity activity, String adNetwork, AdMarvelView view) {
    }

    public void setListener(AdMarvelViewListener listener) {
        this.listener = listener;
    }

    /** Ads are never shown, so click redirects, animation and scaling have nothing to act on. */
    public void setEnableClickRedirect(boolean enable) {
    }

    public void setDisableAnimation(boolean disable) {
    }

    public void setEnableAutoScaling(boolean enable) {
    }

    /**
     * Asks for an ad. None is served: the listener hears onRequestAd and then
     * onFailedToReceiveAd(NO_AD_FOUND_CODE, NO_AD_FOUND) on the main thread.
     */
    public void requestNewAd(Map<String, Object> targetParams, String partnerId, String siteId, Activity activity) {
        if (destroyed) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdMarvelViewListener l = listener;
                if (destroyed || l == null) {
                    return;
                }
                l.onRequestAd(AdMarvelView.this);
                l.onFailedToReceiveAd(AdMarvelView.this, NO_AD_FOUND_CODE, AdMarvelUtils.ErrorReason.NO_AD_FOUND);
            }
        });
    }

    /** Gives the view focus after an ad has loaded. */
    public void focus() {
        requestFocus();
    }

    /** Drops the listener; later requests are ignored. */
    public void destroy() {
        destroyed = true;
        listener = null;
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Empty: wrap_content gives 0, an exact or match_parent size is kept.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }
}
