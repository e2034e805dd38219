/*
 * Keeps call and session state for the whole app in one lazily created instance: the peer of the
 * call in progress, its start time and type, and the voicemail, mute and VoIP-login flags, plus
 * two fonts loaded from assets. setCallInProgress drives everything else: it first notifies every
 * registered CallObserver, then registers or tears down an InCallProxy, then takes or releases a
 * Wi-Fi lock. The context used for the proxy and the Wi-Fi service is the application context
 * captured when the instance is built. markUserAsLoggedOut clears the call fields and observers
 * but leaves the proxy and the Wi-Fi lock as they are.
 */
package com.lanrodex.bobsled.datastore;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.util.InCallProxy;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Vector;

public class DataMngr {
    /**
     * Created by getMngr on the first call and returned on every later call.
     */
    private static DataMngr mDataMngr = null;
    /**
     * -1 means no start time is recorded; markUserAsLoggedOut puts it back to -1.
     */
    private long mStartTime = -1;
    private FriendsData mCIPFriendInfo = null;
    private boolean isVoiceMailOn = false;
    private Typeface mTypeFace = null;
    private Typeface mTypeFace_child = null;
    private boolean isCallinProgress = false;
    private boolean isLogin = false;
    private InCallProxy mCallProxy = null;
    private Context mContext = null;
    private WifiManager.WifiLock mWifiLock = null;
    /**
     * Stays -1 until setCallType is called.
     */
    private int mCallType = -1;

    private boolean isMicMute;

    @Deprecated
    public void markUserAsLoggedOut() {
        isCallinProgress = false;
        mCIPFriendInfo = null;
        mStartTime = -1;
        isVoiceMailOn = false;
        if (mObserver != null)
            mObserver.clear();
    }

    public String getRawId() {
        return rawId;
    }

    public void setRawId(String rawId) {
        this.rawId = rawId;
    }

    private String rawId=null;

    public int getCallType() {
        return mCallType;
    }

    public void setCallType(int mCallType) {
        this.mCallType = mCallType;
    }

    public boolean isVoiceMailOn() {
        return isVoiceMailOn;
    }

    public void setVoiceMailOn(boolean isOn) {
        this.isVoiceMailOn = isOn;
    }

    public FriendsData getmCIPFriendInfo() {
        return mCIPFriendInfo;
    }

    public void setmCIPFriendInfo(FriendsData mCIPFriendInfo) {
        this.mCIPFriendInfo = mCIPFriendInfo;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(long mstartTime) {
        this.mStartTime = mstartTime;
    }

    public static DataMngr getMngr() {
        if (mDataMngr == null)
            mDataMngr = new DataMngr();
        return mDataMngr;
    }

    private DataMngr() {
        mContext= BobsledApp.getContext();
    }

    /**
     * Observers are called in the order they were added, and a Vector keeps duplicates, so an
     * observer added twice is called twice per change.
     */
    private Vector<CallObserver> mObserver = new Vector<DataMngr.CallObserver>();

    public interface CallObserver {
        void onCallInProgresss(boolean isInProgress);
    }

    public void setCallInProgress(boolean isCallIn) {
        isCallinProgress = isCallIn;
        // The Vector iterator is fail-fast, so an observer must not add or remove observers from
        // inside onCallInProgresss.
        Iterator<CallObserver> observerIterator = mObserver.iterator();
        while (observerIterator.hasNext()) {
            CallObserver observer = observerIterator.next();
            observer.onCallInProgresss(isCallIn);
        }
        // Created even when the call is ending; with no call in progress, the new proxy is kept
        // but not registered.
        if(mCallProxy ==null){
            mCallProxy = new InCallProxy(mContext);
        }
        // Registers only when a call starts and the proxy is not yet registered, so calling with
        // true twice registers once.
        if(!mCallProxy.isRegisterd && isCallIn){
            mCallProxy.registerProxy();
        }
        else if (mCallProxy.isRegisterd && !isCallIn){
            // When the call ends the proxy is unregistered, cleared and dropped, so the next call
            // builds a new one.
            mCallProxy.unRegisterProxy();
            mCallProxy.clearProxy();
            mCallProxy = null;
        }

        //add a wifi lock if there is an active call.
        if(isCallIn)
        {
            lockWifi();
        }
        else
        {
            unLockWifi();
        }
    }

    public boolean isCallInProgress() {
        return isCallinProgress;
    }

    public void setTypeFont(AssetManager mngr) {

        mTypeFace=null;
        mTypeFace_child=null;
        mTypeFace = Typeface.createFromAsset(mngr, "font/TMAGBooRouMedTT.ttf");
        mTypeFace_child = Typeface.createFromAsset(mngr,
                "font/TMAGBooRouRegTT.ttf");

    }

    public Typeface getTitleTextType() {
        return mTypeFace;
    }

    public Typeface getSubTextType() {
        return mTypeFace_child;
    }

    public void addCallObserver(CallObserver obs) {
        mObserver.add(obs);
    }

    public void removeCallObserver(CallObserver obs) {
        mObserver.remove(obs);
    }

    public void setVoipLoggingStatus(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean getVoipLoggingStatus() {
        return isLogin;
    }

    /**
     * Takes a lock only when Wi-Fi is enabled and none is held, so repeated calls with true
     * acquire once; if Wi-Fi is off when the call starts, the call runs with no lock.
     */
    private void lockWifi()
    {
        WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);

        boolean bEnabled = false;
        bEnabled = wm.isWifiEnabled();

        if(bEnabled && mWifiLock == null)
        {
            //Make the default to be WIFI_MODE_FULL but use WIFI_MODE_FULL_HIGH_PERF if the OS supports it.
            int wifiLockMode = WifiManager.WIFI_MODE_FULL;
            try
            {
                // Reads the high-performance mode constant by reflection; if the field is absent,
                // the exception is swallowed and WIFI_MODE_FULL stays. Since the field is static,
                // the object passed to getInt is ignored.
                Class<?> c = wm.getClass();
                Field f = c.getField("WIFI_MODE_FULL_HIGH_PERF");
                wifiLockMode = f.getInt("WIFI_MODE_FULL_HIGH_PERF");
            }
            catch(Exception e) // Most likely a NoSuchFieldException
            {
                //Ignore exception
            }

            mWifiLock = wm.createWifiLock(wifiLockMode, "Bobsled_wifi");

            if(mWifiLock!=null)
            {
                // With reference counting, each acquire needs one release; this lock object is
                // acquired once, so the single release in unLockWifi balances it.
                mWifiLock.setReferenceCounted(true);
                mWifiLock.acquire();
                Log.i("Bobsled_wifi", "Acquired wifi lock with mode: " + wifiLockMode);
            }
        }
    }

    private void unLockWifi()
    {
        // Does nothing when no lock is held; clearing the field lets lockWifi take a new lock on
        // the next call.
        if(mWifiLock!=null)
        {
            mWifiLock.release();
            mWifiLock=null;
            Log.i("Bobsled_wifi", "Released wifi lock");
        }
    }

    public void setMicMute(boolean isMicMute) {
        this.isMicMute = isMicMute;
    }

    public boolean isMicMute() {
        return isMicMute;
    }


}
