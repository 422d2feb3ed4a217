/*
 * Calls MyAccessibilityService directly with built notification events and records which service,
 * if any, it starts. setUp stores one switch per package in the app's preference file: one app on,
 * one off, and the two system packages on. otherEventsStartNothing shows that the system packages
 * still start nothing even though their switches are on. Each post clears the record of started
 * services first, so a null result means that event started nothing. A last test checks which
 * event types the service subscribes to when it connects.
 */
package com.melsavik.flash.on.call.sms.accesibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.accessibility.AccessibilityEvent;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAccessibilityServiceTest {

    private GlobalApp app;
    private MyAccessibilityService service;

    @Before
    public void setUp() {
        app = Device.ready();
        service = Robolectric.setupService(MyAccessibilityService.class);
        // The keys are package names and the values are that app's switch. A package with no key
        // is expected to start nothing in otherEventsStartNothing.
        Device.prefs().edit().putBoolean("com.example.chat", true).putBoolean("com.example.news", false)
                .putBoolean("android", true).putBoolean("com.android.systemui", true).commit();
    }

    private Intent post(String packageName, boolean withNotification) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        // The notification is carried as parcelable data. The last case in otherEventsStartNothing
        // shows that an event without it is ignored.
        if (withNotification) {
            event.setParcelableData(new Notification());
        }
        // Clearing first means getNextStartedService returns only what this one event started.
        shadowOf(app).clearStartedServices();
        service.onAccessibilityEvent(event);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void notificationFromAChosenAppStartsTheFlashInNotificationMode() {
        Intent started = post("com.example.chat", true);
        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        // The feature name travels as the feature_type extra, and NOTIFICATION tells the service
        // why it was started.
        assertEquals("NOTIFICATION", Device.feature(started));

        // In vibrate mode the vibrate switch decides, not the silent one.
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // With the silent switch off, vibrate mode still flashes.
        Device.prefs().edit().putBoolean(app.getString(R.string.pref_silent_key), false).commit();
        assertNotNull(post("com.example.chat", true));
        // Swapping the two switches blocks the flash, which shows that the silent switch is
        // ignored in this mode.
        Device.prefs().edit().putBoolean(app.getString(R.string.pref_vibrate_key), false).putBoolean(app.getString(R.string.pref_silent_key), true).commit();
        assertNull(post("com.example.chat", true));
    }

    @Test
    public void otherEventsStartNothing() {
        // The cases are a switched-off app, an unknown package, the two system packages, and a
        // chosen app with no notification attached. None of them may start a service.
        assertNull(post("com.example.news", true));
        assertNull(post("com.example.unknown", true));
        assertNull(post("android", true));
        assertNull(post("com.android.systemui", true));
        assertNull(post("com.example.chat", false));
    }

    @Test
    public void connectingSubscribesToNotificationEventsAlone() {
        // Called by hand because no system binds the service during a test.
        service.onServiceConnected();
        // No system connection reads it back here, so the info the service set is read directly.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        // This is an equality check, not a bit test, so any extra event type in the mask fails it.
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);
    }
}
