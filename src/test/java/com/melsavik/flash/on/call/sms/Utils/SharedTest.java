/*
 * Checks Shared and AppDefaultValues against the Robolectric app. It covers battery reads before
 * any sticky battery broadcast and a level that exactly equals the SMS threshold. It also checks
 * that a snackbar shows its text in the requested colour inside a real splash layout.
 */
package com.melsavik.flash.on.call.sms.Utils;

import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SharedTest {

    @Test
    public void batteryWithoutABroadcastIsUnavailableAndThresholdsAreStrict() {
        GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
        Shared.getInstance().initPref(app);
        // Before any ACTION_BATTERY_CHANGED broadcast the level reads as 0 and the battery counts
        // as unavailable.
        assertEquals(0, AppDefaultValues.getInstance().getBatteryPercentage(app));
        assertFalse(AppDefaultValues.getInstance().isBatteryAvailable(app));

        // A level of 16 against an SMS threshold of 16 passes the general check but fails the SMS
        // one, so the SMS comparison is expected to be strictly above the threshold.
        Device.battery(16);
        Shared.getInstance().saveIntToPreferences(app.getString(R.string.pref_battery_percentSMS), 16, app);
        assertTrue(AppDefaultValues.getInstance().isBatteryAvailable(app));
        assertFalse(AppDefaultValues.getInstance().isBatteryAvailable_SMS(app));
    }

    @Test
    public void snackBarShowsTheTextInTheGivenColour() {
        Device.ready();
        // A real activity supplies the coordinator layout the snackbar attaches to.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Shared.getInstance().showSnackBar(splash.findViewById(R.id.coordinatorLayout), splash, "Flash is on", Color.YELLOW);
        // Runs any work the snackbar posted, so its views exist when they are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // The snackbar's own text view is found through the activity because the snackbar is added
        // inside its layout.
        TextView text = (TextView) splash.findViewById(R.id.snackbar_text);
        assertEquals("Flash is on", text.getText().toString());
        assertEquals(Color.YELLOW, text.getCurrentTextColor());
    }
}
