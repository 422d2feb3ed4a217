/*
 * Runs Camera2BlinkFlashService under Robolectric with one added camera and counts torch-on
 * transitions through a TorchCallback. blinks starts the service with a feature extra, waits for
 * it to stop itself, checks that the torch on camera "0" ended off and returns the count. On and
 * off times are set to 1 so that blinking finishes quickly. The tests cover CALL counts from the
 * flash amount and the call-off cutoff, an SMS start replacing a running call blink thread, SMS
 * counts and NOTIFICATION behaviour.
 */
package com.melsavik.flash.on.call.sms.services;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.support.annotation.NonNull;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Camera2BlinkFlashServiceTest {

    private GlobalApp app;
    private CameraManager cameraManager;
    /**
     * Counts only enabled transitions, so each blink counts once; atomic because the test thread
     * reads it.
     */
    private final AtomicInteger torchOn = new AtomicInteger();
    private Camera2BlinkFlashService service;

    @Before
    public void setUp() {
        app = Device.ready();
        Device.addCamera();
        cameraManager = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(@NonNull String cameraId, boolean enabled) {
                if (enabled) {
                    torchOn.incrementAndGet();
                }
            }
        }, null);
        // The four timing keys are raw strings rather than resources; a value of 1 each keeps
        // every blink short.
        Device.prefs().edit().putInt("mypref_on_time", 1).putInt("mypref_off_time", 1)
                .putInt("mypref_on_time_sms", 1).putInt("mypref_off_time_sms", 1).commit();
    }

    private Intent start(String feature) {
        return new Intent(app, Camera2BlinkFlashService.class).putExtra(app.getString(R.string.feature_type), feature);
    }

    /**
     * Runs the service as a receiver starts it and returns how often the torch went on.
     */
    private int blinks(String feature) throws Exception {
        torchOn.set(0);
        // startCommand(0, 1) delivers one start with start id 1; the test then polls
        // isStoppedBySelf until blinking is done.
        final ServiceController<Camera2BlinkFlashService> controller = Robolectric.buildService(Camera2BlinkFlashService.class, start(feature)).create().startCommand(0, 1);
        service = controller.get();
        Device.waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertFalse(shadowOf(cameraManager).getTorchMode("0"));
        return torchOn.get();
    }

    @Test
    public void callModeBlinksFlashAmountTimesUnlessTheCallIsOff() throws Exception {
        Device.prefs().edit().putInt(app.getString(R.string.pref_flash_amount_key), 4).commit();
        // A flash amount of 4 gives exactly 4 torch-on transitions; with call-off set to true, no
        // blink happens at all.
        assertEquals(4, blinks("CALL"));

        Device.prefs().edit().putBoolean(app.getString(R.string.pref_call_off_key), true).commit();
        assertEquals(0, blinks("CALL"));

        // An SMS during a long call blink replaces the call's thread, not runs beside it.
        Device.prefs().edit().putBoolean(app.getString(R.string.pref_call_off_key), false).putInt(app.getString(R.string.pref_flash_amount_key), 1000)
                .putInt(app.getString(R.string.flash_per_sms_key), 1000).commit();
        // Amounts of 1000 keep the CALL blink running when the SMS start with id 2 arrives; the
        // old blinkThread must end within 500 ms.
        ServiceController<Camera2BlinkFlashService> controller = Robolectric.buildService(Camera2BlinkFlashService.class, start("CALL")).create().startCommand(0, 1);
        Thread call = controller.get().blinkThread;
        controller.withIntent(start("SMS")).startCommand(0, 2);
        call.join(500);
        assertFalse(call.isAlive());
        Device.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void smsModeBlinksFlashPerSmsTimesAndNotificationsForTheSmsOnTime() throws Exception {
        Device.prefs().edit().putInt(app.getString(R.string.flash_per_sms_key), 2).commit();
        assertEquals(2, blinks("SMS"));

        // NOTIFICATION blinks 3 times with no count key set here, and the service keeps onTime and
        // offTime at 1, matching the timing values set above.
        assertEquals(3, blinks("NOTIFICATION"));
        assertEquals(1, service.onTime);
        assertEquals(1, service.offTime);
    }
}
