/*
 * Drives Main and SplashActivity through Robolectric and checks their effects on the app's
 * preference file and on started services and activities. setUp points the promo feed away from
 * any real server before an activity is built. The tests cover the call-mode switch reaching the
 * phone-state receiver, the test and SOS buttons, and the denied-permission path through the app
 * details screen and back. They also cover backing out of the splash before it opens Main.
 */
package com.melsavik.flash.on.call.sms.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;
import com.melsavik.flash.on.call.sms.services.CameraBlinkFlashServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    private GlobalApp app;

    @Before
    public void setUp() {
        // Set before any activity is built, because Main begins its feed request during setup.
        HomeApps.gridUrlString = "http://127.0.0.1:9/feed";
        app = (GlobalApp) RuntimeEnvironment.getApplication();
    }

    @Test
    public void callSwitchedOffOnMainReachesTheCallReceiver() {
        Device.ready();
        Main main = Robolectric.setupActivity(Main.class);
        // Baseline: with default settings a ringing call starts a service, so the null result
        // later comes from the switch alone.
        assertNotNull(Device.phoneState(TelephonyManager.EXTRA_STATE_RINGING));

        // The settings fragment is declared in Main's layout under R.id.settings.
        Main.SettingsFragment settings = (Main.SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.settings);
        SwitchPreferenceCompat callMode = (SwitchPreferenceCompat) settings.findPreference(main.getString(R.string.pref_call_mode_key));
        assertTrue(callMode.isChecked());
        // performClick toggles the switch, which writes through the fragment's preference manager
        // to the preference file the receiver reads.
        callMode.performClick();

        assertFalse(Device.prefs().getBoolean(main.getString(R.string.pref_call_mode_key), true));
        assertNull(Device.phoneState(TelephonyManager.EXTRA_STATE_RINGING));
    }

    @Test
    public void testCallFlashStartsTheFlashServiceInTestMode() {
        Device.ready();
        // The call-off flag is set beforehand so the test can show that the test button clears it.
        Device.prefs().edit().putBoolean(app.getString(R.string.pref_call_off_key), true).commit();
        Main main = Robolectric.setupActivity(Main.class);

        main.findViewById(R.id.btnTestCall).performClick();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        assertEquals("TEST", Device.feature(started));
        // The default of true in this read means a missing key would also fail the check, so the
        // button must actually store false.
        assertFalse(Device.prefs().getBoolean(app.getString(R.string.pref_call_off_key), true));
    }

    @Test
    public void sosStartsTheLegacyServiceAndStopsItWhenPressedAgain() {
        Device.ready();
        Main main = Robolectric.setupActivity(Main.class);

        main.findViewById(R.id.btnSos).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CameraBlinkFlashServices.class.getName(), started.getComponent().getClassName());
        assertEquals("SOS", Device.feature(started));
        assertFalse(Device.prefs().getBoolean(app.getString(R.string.pref_call_off_key), true));

        // Reports the legacy service as running, which is what Main checks, so the second press
        // takes the stop branch.
        Device.running(CameraBlinkFlashServices.class);
        main.findViewById(R.id.btnSos).performClick();
        // The second press starts nothing; it only sets the call-off flag that ends the blink
        // loop.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(Device.prefs().getBoolean(app.getString(R.string.pref_call_off_key), false));
    }

    @Test
    public void deniedPermissionShowsSettingsSnackbarAndChecksAgainOnReturn() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // PERMISSION_DENIED is -1, so the array must be filled, since its default zeros would read
        // as granted.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();

        // The only activity started is the permission prompt.
        assertNull(shadowOf(app).getNextStartedActivity().getComponent());
        assertFalse(splash.isFinishing());
        TextView action = (TextView) splash.findViewById(R.id.snackbar_action);
        // A denial leaves the splash open and shows a snackbar whose action is labelled Settings.
        assertEquals("Settings", action.getText().toString());

        // The action opens the app's details screen for a result, with request code 200, which
        // BaseActivity's onActivityResult watches for.
        action.performClick();
        ShadowActivity.IntentForResult details = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.intent.getAction());
        assertEquals(200, details.requestCode);

        Device.ready();
        // The result code is ignored and only the permission state is read again. Because
        // permissions were granted just before, the splash goes on to Main.
        shadowOf(splash).receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnTheSplashCancelsThePendingLaunch() {
        Device.ready();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        controller.get().onBackPressed();
        // Two seconds of simulated time pass after the back press. Any delayed launch that was
        // still pending would fire in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
