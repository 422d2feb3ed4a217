/*
 * Checks that an SMS_RECEIVED broadcast starts Camera2BlinkFlashService with feature SMS, even
 * with READ_PHONE_STATE denied. Raising the SMS battery threshold to 60 then stops it.
 * Device.broadcast returns the started service intent, or null when nothing starts.
 */
package com.melsavik.flash.on.call.sms.broadcast;

import android.Manifest;
import android.content.Intent;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SMSReceiverBroadcastTest {

    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";

    @Test
    public void smsStartsTheCamera2ServiceInSmsModeAboveTheBatteryThreshold() {
        GlobalApp app = Device.ready();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);

        Intent started = Device.broadcast(new Intent(SMS_RECEIVED));
        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        assertEquals("SMS", Device.feature(started));

        // The SMS path has its own battery key. The battery level prepared by Device.ready() is
        // not above 60, so this broadcast starts nothing.
        Device.prefs().edit().putInt(app.getString(R.string.pref_battery_percentSMS), 60).commit();
        assertNull(Device.broadcast(new Intent(SMS_RECEIVED)));
    }
}
