/*
 * Tests the checks the phone-state receiver applies before it starts Camera2BlinkFlashService in
 * CALL mode: the power and call switches, a battery threshold, the ringer-mode setting, a
 * screen-off setting and stored do-not-disturb windows. ring() passes a RINGING state to
 * Device.phoneState, whose result is the started service intent, or null when nothing starts. Idle
 * and off-hook states set the call-off preference, stop the service and unregister the receiver.
 * The flash service reads the same call-off preference.
 */
package com.melsavik.flash.on.call.sms.broadcast;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.database.DBHandler;
import com.melsavik.flash.on.call.sms.model.DateTimeModel;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverBroadcastTest {

    private GlobalApp app;

    @Before
    public void setUp() {
        app = Device.ready();
    }

    /**
     * Writes a boolean under a string-resource key and commits it synchronously, so the receiver
     * sees it on the next ring.
     */
    private void setBoolean(int key, boolean value) {
        Device.prefs().edit().putBoolean(app.getString(key), value).commit();
    }

    private Intent ring() {
        return Device.phoneState(TelephonyManager.EXTRA_STATE_RINGING);
    }

    @Test
    public void ringingStartsTheCamera2ServiceInCallMode() {
        // Call-off starts as true so that the last assertion shows ringing resets it to false;
        // denying RECEIVE_SMS shows the call path does not need that permission.
        setBoolean(R.string.pref_call_off_key, true);
        shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS);

        Intent started = ring();

        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        assertEquals("CALL", Device.feature(started));
        assertFalse(Device.prefs().getBoolean(app.getString(R.string.pref_call_off_key), true));
    }

    @Test
    public void idleAndOffHookSetCallOffAndStopTheService() {
        // Both states must behave alike. Each pass resets call-off to false and marks the service
        // running, so getNextStoppedService returns the stop caused by that pass.
        for (String state : new String[]{TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_OFFHOOK}) {
            setBoolean(R.string.pref_call_off_key, false);
            Device.running(Camera2BlinkFlashService.class);

            // Registered as the flash service registers it; this path unregisters it.
            CallReceiverBroadcast receiver = new CallReceiverBroadcast();
            // isRegistered is checked afterwards, so this register call must set it for the false
            // check to mean anything.
            receiver.register(app, new IntentFilter("android.intent.action.CALL"));
            receiver.onReceive(app, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            assertFalse(receiver.isRegistered);

            assertTrue(Device.prefs().getBoolean(app.getString(R.string.pref_call_off_key), false));
            assertEquals(Camera2BlinkFlashService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        }
    }

    @Test
    public void powerOrCallSwitchOffStartsNothing() {
        setBoolean(R.string.pref_power_key, false);
        // Power off blocks the ring; with power back on, turning the call-mode switch off blocks
        // it too, so each switch acts on its own.
        assertNull(ring());
        setBoolean(R.string.pref_power_key, true);
        setBoolean(R.string.pref_call_mode_key, false);
        assertNull(ring());
    }

    @Test
    public void batteryMustBeAboveTheThreshold() {
        // With a threshold of 30, a level of exactly 30 starts nothing and 31 starts the service,
        // so the level must be strictly above the stored percent.
        Device.prefs().edit().putInt(app.getString(R.string.pref_battery_percent), 30).commit();
        Device.battery(30);
        assertNull(ring());
        Device.battery(31);
        assertNotNull(ring());
    }

    @Test
    public void ringerModeSwitchedOffStartsNothing() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate mode the ring still starts the service until pref_vibrate_key is set to
        // false; after that, vibrate mode blocks it.
        assertNotNull(ring());
        setBoolean(R.string.pref_vibrate_key, false);
        assertNull(ring());
    }

    @Test
    public void screenOffOnlyFlashesWhileLocked() {
        // With the screen-off setting on, an unlocked device starts nothing; once the shadow
        // keyguard reports restricted input mode, which counts as locked, ringing starts the
        // service.
        setBoolean(R.string.SCREEN_OFF_ON, true);
        assertNull(ring());
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        assertNotNull(ring());
    }

    /**
     * Stores a window whose parts are formatted from two instants in the default time zone: dates
     * as yyyy-MM-dd and times as h:mm a, the same form the other tests store.
     */
    private void addWindow(long fromMillis, long toMillis) {
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat time = new SimpleDateFormat("h:mm a");
        DateTimeModel window = new DateTimeModel();
        window.setDateFrom(date.format(new Date(fromMillis)));
        window.setTimeFrom(time.format(new Date(fromMillis)));
        window.setDateTo(date.format(new Date(toMillis)));
        window.setTimeTo(time.format(new Date(toMillis)));
        new DBHandler(app).addTimeDate(window);
    }

    @Test
    public void noFlashInsideAStoredDoNotDisturbWindow() {
        long now = System.currentTimeMillis();
        // A window that ended an hour ago does not block the ring.
        addWindow(now - 2 * 3600000L, now - 3600000L);
        assertNotNull(ring());

        // From yesterday to today at 11:59 PM: today is the window's last day at every hour.
        Calendar endOfToday = Calendar.getInstance();
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);
        addWindow(now - 24 * 3600000L, endOfToday.getTimeInMillis());
        // A ring inside a window is suppressed but still sets call-off to true.
        assertNull(ring());
        assertTrue(Device.prefs().getBoolean(app.getString(R.string.pref_call_off_key), false));

        // The same receiver instance flashes again once the windows are gone.
        DBHandler db = new DBHandler(app);
        // Deleting every row one at a time empties the table before the next ring.
        for (DateTimeModel window : db.getAllRows()) {
            db.deleteSingleRow(window);
        }
        assertNotNull(ring());
    }
}
