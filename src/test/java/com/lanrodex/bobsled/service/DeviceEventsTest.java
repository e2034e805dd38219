package com.lanrodex.bobsled.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.widget.TextView;

import com.lanrodex.bobsled.BobsledApp;
import com.lanrodex.bobsled.R;
import com.lanrodex.bobsled.Screens;
import com.lanrodex.bobsled.account.FacebookAccount;
import com.lanrodex.bobsled.c2dm.C2DMBaseReceiver;
import com.lanrodex.bobsled.sdk.SDKDelegate;
import com.lanrodex.service.VxClientProxy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest
{
    @After
    public void tearDown() throws Exception
    {
        CallingApp.stop();
    }

    @Test
    public void bootStartsTheVoiceServiceOnlyForASignedInFacebookUser() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        CallingApp.newProcess();
        CallingApp.signIn();
        CallingApp.voiceServiceAsked(); // the home screen's own start of the service
        FacebookAccount account = BobsledApp.getAccountManager().getPrimaryFacebookAccount();
        account.setLoggedIn(false);
        BobsledApp.getAccountManager().setAccount(account);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertFalse(CallingApp.voiceServiceAsked());

        account.setLoggedIn(true);
        BobsledApp.getAccountManager().setAccount(account);
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        CallingApp.startService();
        assertTrue(CallingApp.await(() -> SDKDelegate.getInstance().state.isLoggedIn()));
    }

    @Test
    public void aLockedScreenKeepsACallRingingAndTheProximitySensorSwitchesTheScreenInCall() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // a phone whose screen goes off by a proximity wake lock, with a proximity sensor
        ShadowBuild.setBrand("google");
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5f);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(proximity);
        KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE))
                .newKeyguardLock("test");
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);

        CallingApp.home();
        VxClientProxy.raiseIncomingCall(CallingApp.FRIEND_ID);
        assertTrue(CallingApp.await(() -> shadowOf(app).peekNextStartedActivity() != null));
        ActivityController<? extends Activity> alert = CallingApp.nextActivity();
        assertFalse(shadowOf(keyguard).isEnabled());
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        alert.pause();
        assertEquals(1, VxClientProxy.activeCalls());
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        alert.resume();
        alert.get().findViewById(R.id.Positive).performClick();
        assertTrue(CallingApp.await(() -> shadowOf(alert.get()).peekNextStartedActivity() != null));
        Activity calling = Screens.next(0);
        final TextView status = (TextView) calling.findViewById(R.id.call_state);
        assertTrue(CallingApp.await(() -> "In call".equals(status.getText().toString())));
        PowerManager.WakeLock screenOn = ShadowPowerManager.getLatestWakeLock();

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] { 0f }).build());
        assertTrue(CallingApp.await(() -> shadowOf(keyguard).isEnabled()));
        shadowOf(power).setIsScreenOn(false);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity)
                .setValues(new float[] { 5f }).build());
        assertTrue(CallingApp.await(() -> screenOn.isHeld() && !shadowOf(keyguard).isEnabled()));
    }

    @Test
    public void pushRegistrationIsKeptAndItsErrorsAreBroadcast() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        CallingApp.newProcess();
        BobsledApp.registerAPPIDwithVovoxServer();
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", request.getAction());
        assertEquals("push-sender@mail.example", request.getStringExtra("sender"));

        // the push service's answers and a pushed message
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-42"));
        assertEquals("device-42", C2DMBaseReceiver.getRegistrationId(app));
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("from", "push-sender@mail.example").putExtra("message", "hello"), null);
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.google.ctp.UPDATE_UI".equals(i.getAction())));
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", app.getPackageName()));
        assertNull(C2DMBaseReceiver.getRegistrationId(app));
    }

    /** Sends a broadcast as the system does and lets the receivers run. */
    private static void broadcast(Intent intent)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }
}
