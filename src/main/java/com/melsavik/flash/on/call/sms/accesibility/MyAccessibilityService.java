/*
 * Listens for notification events from other apps and starts a flash-blinking service when the
 * user's settings allow it. onServiceConnected limits the events to notification state changes,
 * delivered at most once per 100 ms. For each event, onAccessibilityEvent ignores the system
 * packages and checks a chain of stored preferences: the per-app toggle, the power, SMS and
 * notification-apps switches, a battery check, the Notification payload, whether the package is a
 * stored key, and the ringer-mode rule in isAudioEnable. Only when all of them pass does it start
 * one of two blink services, chosen by Shared's isNotMarshMallow check.
 */
package com.melsavik.flash.on.call.sms.accesibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.AppDefaultValues;
import com.melsavik.flash.on.call.sms.Utils.Feature;
import com.melsavik.flash.on.call.sms.Utils.Shared;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;
import com.melsavik.flash.on.call.sms.services.CameraBlinkFlashServices;

public class MyAccessibilityService extends AccessibilityService {

    private static Camera cam = null;

    private final String SYSTEM_UI_PACKAGE = "com.android.systemui";
    private final String ANDROID_PACKAGE = "android";
    private final String TAG = MyAccessibilityService.class.getSimpleName();
    private Camera.Parameters params;
    private int flashCount;
    private boolean isLightOn;
    private int flashSleep;

    int lastEventType = -1;

    public MyAccessibilityService() {
    }

    /**
     * Maps the current ringer mode to its own preference. Silent defaults to off, while vibrate
     * and normal default to on. Any other mode leaves the result false.
     */
    private boolean isAudioEnable(Context application_) {
        boolean value_ = false;
        AudioManager audio_ = (AudioManager) application_.getSystemService(Context.AUDIO_SERVICE);
        switch (audio_.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                value_ = Shared.getInstance().getBooleanValueFromPreference(application_.getString(R.string.pref_silent_key), false, application_);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                value_ = Shared.getInstance().getBooleanValueFromPreference(application_.getString(R.string.pref_vibrate_key), true, application_);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                value_ = Shared.getInstance().getBooleanValueFromPreference(application_.getString(R.string.pref_normal_mode_key), true, application_);
                break;
        }
        return value_;
    }

    /**
     * To handle camera2 functionality
     */
    private void processCamera2(Context application_context_) {
        // Without the camera permission this returns quietly and no flash starts.
        if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().CAMERA, application_context_))
            Shared.getInstance().startFlashBlinkService(application_context_, Camera2BlinkFlashService.class.getSimpleName(), Feature.NOTIFICATION.name());
    }


    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        final int eventType = event.getEventType();
        String package_ = (String) event.getPackageName();
        // Events from the framework ("android") and the system UI package are ignored whatever the
        // settings say.
        if (!(package_.equals(ANDROID_PACKAGE) || package_.equals(SYSTEM_UI_PACKAGE))) {

            //Get shared value for package
            boolean user_value_ = Shared.getInstance().getBooleanValueFromPreference(package_, false, getApplicationContext());
            // The power, SMS and notification-apps switches all default to true, while the per-app
            // value above defaults to false, so only apps the user enabled can trigger a flash.
            boolean isPowerModeOn_ = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_power_key), true, getApplicationContext());
            boolean isSmsServiceOn = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_sms_key), true, getApplicationContext());
            boolean status_ = Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_notification_apps_status), true, getApplicationContext());

            // The parcelable must be a Notification, so state changes that carry no notification,
            // such as toasts, are ignored.
            if (isPowerModeOn_ && user_value_ && isSmsServiceOn && status_ && AppDefaultValues.getInstance().isBatteryAvailable(getApplicationContext()) && event.getParcelableData() instanceof Notification) {
                //package is active
                if (Shared.getInstance().containsKey(package_, getApplicationContext()) && isAudioEnable(getApplicationContext()))

                    switch (eventType) {
                        case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:

                            Log.e("Package Found", package_);
                            // The two startFlashBlinkService overloads take their arguments in
                            // different orders: feature name first here, context first in
                            // processCamera2.
                            if (Shared.getInstance().isNotMarshMallow()) {
                                Shared.getInstance().startFlashBlinkService(Feature.NOTIFICATION.name(), getApplicationContext(), CameraBlinkFlashServices.class.getSimpleName());
                            } else {
                                processCamera2(getApplicationContext());
                            }
                            break;
                    }

            }
        }

    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        AccessibilityServiceInfo config_ = new AccessibilityServiceInfo();
        // Replaces the service configuration at connect time, so only notification state changes
        // reach onAccessibilityEvent and its switch needs that single case.
        config_.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        config_.feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
        config_.notificationTimeout = 100;
        this.setServiceInfo(config_);
    }
}
