/*
 * Tests CameraBlinkFlashServices, which drives the older Camera API. For each of CALL, SMS and SOS
 * it waits for the shared parameters to reach torch mode, then sets call-off. It then waits for
 * the service to stop itself and checks that the flash mode is off and the camera held in mCamera
 * is released. A start without the feature extra leaves mCamera null.
 */
package com.melsavik.flash.on.call.sms.services;

import android.content.Intent;
import android.hardware.Camera;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraBlinkFlashServicesTest {

    private GlobalApp app;

    @Before
    public void setUp() {
        app = Device.ready();
    }

    private ServiceController<CameraBlinkFlashServices> start(Intent intent) {
        return Robolectric.buildService(CameraBlinkFlashServices.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void callSmsAndSosSwitchTheTorchOnAndOffUntilCallOff() throws Exception {
        for (String feature : new String[]{"CALL", "SMS", "SOS"}) {
            // Call-off is reset on each pass because the previous pass left it true.
            Device.prefs().edit().putBoolean(app.getString(R.string.pref_call_off_key), false).commit();
            // The camera the service opens shares these parameters.
            final Camera.Parameters parameters = Camera.open().getParameters();
            final ServiceController<CameraBlinkFlashServices> controller = start(new Intent(app, CameraBlinkFlashServices.class).putExtra(app.getString(R.string.feature_type), feature));

            // Waiting for torch mode shows the blink loop is running before call-off is raised;
            // raising it earlier could stop the service before any torch.
            Device.waitFor(() -> Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode()));
            Device.prefs().edit().putBoolean(app.getString(R.string.pref_call_off_key), true).commit();
            Device.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());

            assertEquals(feature, Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
            // mCamera is read by reflection because the test has no other handle on the camera the
            // service opened.
            Camera camera = ReflectionHelpers.getField(controller.get(), "mCamera");
            assertTrue(feature, shadowOf(camera).isReleased());
        }
    }

    @Test
    public void startWithoutTheExtraBlinksNothing() throws Exception {
        ServiceController<CameraBlinkFlashServices> controller = start(new Intent(app, CameraBlinkFlashServices.class));
        // A fixed wait gives any background start time to open a camera; a null mCamera afterwards
        // shows none was opened.
        Thread.sleep(200);
        assertEquals(null, ReflectionHelpers.getField(controller.get(), "mCamera"));
    }
}
