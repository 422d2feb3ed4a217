package com.melsavik.flash.on.call.sms.accesibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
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
        Device.prefs().edit().putBoolean("com.example.chat", true).putBoolean("com.example.news", false)
                .putBoolean("android", true).putBoolean("com.android.systemui", true).commit();
    }

    private Intent post(String packageName, boolean withNotification) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(packageName);
        if (withNotification) {
            event.setParcelableData(new Notification());
        }
        shadowOf(app).clearStartedServices();
        service.onAccessibilityEvent(event);
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void notificationFromAChosenAppStartsTheFlashInNotificationMode() {
        Intent started = post("com.example.chat", true);
        assertEquals(Camera2BlinkFlashService.class.getName(), started.getComponent().getClassName());
        assertEquals("NOTIFICATION", Device.feature(started));
    }

    @Test
    public void otherEventsStartNothing() {
        assertNull(post("com.example.news", true));
        assertNull(post("com.example.unknown", true));
        assertNull(post("android", true));
        assertNull(post("com.android.systemui", true));
        assertNull(post("com.example.chat", false));
    }

    @Test
    public void connectingSubscribesToNotificationEventsAlone() {
        service.onServiceConnected();
        // No system connection reads it back here, so the info the service set is read directly.
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, info.eventTypes);
    }
}
