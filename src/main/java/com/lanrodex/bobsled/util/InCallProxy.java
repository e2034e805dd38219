/*
 * Turns the screen off and back on from proximity sensor readings, by swapping between two wake
 * locks and toggling the keyguard. Readings reach onSensorChanged after registerProxy, which
 * reduces each reading to a near or far decision and hands it to sreenOnOff. sreenOnOff either
 * calls start at once or posts a delayed message to mHandler, depending on the device vendor.
 * start does the switch on a new thread that locks on this instance. clearProxy drops queued
 * messages, releases both wake locks, restores the keyguard and nulls the fields.
 */
package com.lanrodex.bobsled.util;

import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;

public class InCallProxy implements SensorEventListener {

	
	
	/**
	 * Vendor names compared case-insensitively with Build.MANUFACTURER or Build.BRAND to pick the
	 * wake lock level and the switching delay.
	 */
	private static final String GOOGLE = "google";
	private static final String HTC = "htc";
	private static final String SAMSUNG = "samsung";
	private static final String MOTOROLA = "motorola";
	/**
	 * Level returned by getFlag for the listed vendors and passed as is to newWakeLock.
	 */
	private static final int PROXIMITY_SCREEN_OFF=32;
	private SensorManager sensorManager;
	private KeyguardLock mLock;
	private PowerManager pm;
	/**
	 * wake_sleep is held while the screen should be off and wake_up while it should be on; start
	 * releases one before acquiring the other.
	 */
	private WakeLock wake_sleep;
	private WakeLock wake_up;

	private Sensor proximitySensor;

	/**
	 * Set to true by registerProxy even when sensorManager is null; cleared by unRegisterProxy and
	 * clearProxy.
	 */
	public boolean isRegisterd = false;

	/**
	 * Readings below 5.0, in the sensor's own distance units, count as near.
	 */
	private static final float PROXIMITY_THRESHOLD = 5.0f;

	public InCallProxy(Context context) {

		KeyguardManager mKeyGuardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

		if (mKeyGuardManager != null) {
			mLock = mKeyGuardManager.newKeyguardLock("bobsled");
		}
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm != null) {
			// The level of the screen-off lock depends on the vendor, through getFlag.
			wake_sleep = pm.newWakeLock(getFlag(), "DimScreen");
		}
		wake_up = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |PowerManager.ACQUIRE_CAUSES_WAKEUP, "DimScreen");

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);

		// getDefaultSensor returns null when the device has no proximity sensor.
		proximitySensor = sensorManager
				.getDefaultSensor(Sensor.TYPE_PROXIMITY);

	}

	/**
	 * Registers this listener for the proximity sensor.
	 */
	public void registerProxy() {
		if (sensorManager != null) {
			sensorManager.registerListener(this, proximitySensor,
					SensorManager.SENSOR_DELAY_UI);
			
		}
		isRegisterd = true;
	}

	/**
	 * Unregisters this listener from all sensors after use.
	 */

	public void unRegisterProxy() {
		if (sensorManager != null) {
			// Queued mHandler messages are not removed here, so a delayed switch can still run
			// after unregistering.
			sensorManager.unregisterListener(this);
		}
		isRegisterd = false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		float distance = event.values[0];
		boolean turnOff = false;

		// A reading counts as near only if all three tests pass. For a sensor with range 5.0 that
		// reports 0 when covered and 5.0 when clear, 0 gives turnOff true and then
		// sreenOnOff(false). 5.0 fails the threshold test and gives sreenOnOff(true).
		if (distance >= 0.0 && distance < PROXIMITY_THRESHOLD
				&& distance < event.sensor.getMaximumRange()) {
			turnOff = true;
			
		}
		
		sreenOnOff(!turnOff);

	}


	public void clearProxy() {
		
		// Messages 0 and 1 are the only codes sreenOnOff posts, so no delayed switch runs after
		// cleanup.
		if (mHandler != null) {
			mHandler.removeMessages(0);
			mHandler.removeMessages(1);
		}

		isRegisterd = false;

		if (mLock != null) {
			mLock.reenableKeyguard();
		}

		mLock = null;

		// Releasing a wake lock that is not held throws, so release happens only after isHeld.
		if (wake_up.isHeld()) {
			wake_up.release();
		}

		wake_up = null;

		if (wake_sleep.isHeld()) {
			wake_sleep.release();
		}
		wake_sleep = null;

		// With pm null, any later start thread skips both branches, because each branch tests pm
		// != null first.
		pm = null;
		sensorManager = null;
		proximitySensor = null;
	}

	/**
	 * Wake lock level used to turn the screen off: the proximity screen-off
	 * level on the listed vendors, a partial wake lock elsewhere.
	 */
	private int getFlag() {

		String MANUFACTURER =android.os.Build.MANUFACTURER;
		String BRAND  =android.os.Build.BRAND;
		Log.d("MYTEST","MANUFACTURER : "+MANUFACTURER +" BRAND :"+BRAND);
		
		// Samsung, HTC and Motorola are matched on the manufacturer, Google on the brand.
		if (MANUFACTURER.equalsIgnoreCase(SAMSUNG) || MANUFACTURER.equalsIgnoreCase(HTC) || BRAND.equalsIgnoreCase(GOOGLE) || MANUFACTURER.equalsIgnoreCase(MOTOROLA)) {

			return PROXIMITY_SCREEN_OFF;

		}

		return PowerManager.PARTIAL_WAKE_LOCK;

	}

	private void sreenOnOff(boolean onOff) {

		// Samsung devices with the Google brand switch at once, other Samsung devices after 300
		// ms, Motorola and HTC after 250 ms, and all others at once. A message's what value (1 on,
		// 0 off) reaches start through mHandler.
		if (android.os.Build.MANUFACTURER
				.equalsIgnoreCase(SAMSUNG)) {
			if (android.os.Build.BRAND.equalsIgnoreCase(GOOGLE)) {
				start(onOff ? 1 : 0);

			} else {
				mHandler.sendEmptyMessageDelayed(onOff ? 1 : 0, 300);
			}
		} else if (android.os.Build.MANUFACTURER
				.equalsIgnoreCase(MOTOROLA) || android.os.Build.MANUFACTURER.equalsIgnoreCase(HTC)) {
			mHandler.sendEmptyMessageDelayed(onOff ? 1 : 0, 250);
		} else {

			start(onOff ? 1 : 0);
		}

	}

	/**
	 * Each call starts a new thread; locking on this instance makes switches run one at a time. A
	 * branch runs only when the screen state differs from the request, so asking for the current
	 * state again does nothing.
	 */
	public void start(final int OnOff) {

		new Thread(new Runnable() {

			@Override
			public void run() {

				synchronized (InCallProxy.this) {
				try {
					// Turning on disables the keyguard, releases the screen-off lock and then
					// acquires the full wake lock that wakes the screen, with 50 ms pauses between
					// steps.
					if (pm != null && !pm.isScreenOn() && OnOff == 1) {

						mLock.disableKeyguard();

						Thread.sleep(50);

						if (wake_sleep.isHeld()) {
							wake_sleep.release();
						}

						Thread.sleep(50);
						if (!wake_up.isHeld()) {
							wake_up.acquire();
						}

					} else if (pm != null && pm.isScreenOn() && OnOff == 0) {

						// Turning off reverses the on path step by step: keyguard back on, full
						// wake lock released, screen-off lock acquired.
						mLock.reenableKeyguard();

						Thread.sleep(50);

						if (wake_up.isHeld()) {
							wake_up.release();
						}

						Thread.sleep(50);
						if (!wake_sleep.isHeld()) {
							wake_sleep.acquire();
						}
					}
				} catch (Exception e) {
					// Failures are only printed, and the locks may be left partly switched.
					e.printStackTrace();
				}
				}
			}
		}).start();

	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this object, so the
	 * constructor needs a thread with a Looper.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			start(msg.what);
		}
	};

}
