/*
 * Starts the camera flash blink service when a broadcast arrives and the SMS preferences allow it.
 * onReceive checks the power and SMS preferences, then isAudioEnable and RingingMode, then the SMS
 * battery check. It then starts the legacy service at API 23 and below, or the Camera2 service
 * through processCamera2 when SMS permissions are granted. It follows the call receiver but reads
 * the _sms keys, has no stored-window check and never stops a service itself.
 */
package com.melsavik.flash.on.call.sms.broadcast;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.AppDefaultValues;
import com.melsavik.flash.on.call.sms.Utils.Feature;
import com.melsavik.flash.on.call.sms.Utils.Shared;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;
import com.melsavik.flash.on.call.sms.services.CameraBlinkFlashServices;

public class SMSReceiverBroadcast extends BroadcastReceiver {
    /**
     * Assigned at the start of onReceive; RingingMode reads this field rather than its parameter,
     * so it must be set first.
     */
    Context context;

    /**
     * Returns true only when the _sms preference for the current ringer mode is on, each
     * defaulting to true. It then writes pref_call_off_key false, the same key the call receiver
     * uses; any other mode returns false.
     */
    private Boolean RingingMode(Context context) {
        Boolean isRing = false;
        AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (Shared.getInstance().getBooleanValueFromPreference(this.context.getString(R.string.pref_silent_key_sms), true, this.context)) {
                    Shared.getInstance().saveBooleanToPreferences(this.context.getString(R.string.pref_call_off_key), false, this.context);
                    isRing = true;
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (Shared.getInstance().getBooleanValueFromPreference(this.context.getString(R.string.pref_vibrate_key_sms), true, this.context)) {
                    Shared.getInstance().saveBooleanToPreferences(this.context.getString(R.string.pref_call_off_key), false, this.context);
                    isRing = true;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (Shared.getInstance().getBooleanValueFromPreference(this.context.getString(R.string.pref_normal_mode_key_sms), true, this.context)) {
                    Shared.getInstance().saveBooleanToPreferences(this.context.getString(R.string.pref_call_off_key), false, this.context);
                    isRing = true;
                }
                break;
        }
        return isRing;
    }

    /**
     * Only an unlocked screen with SCREEN_OFF_ON_sms on returns false. RingingMode runs here only
     * for its preference write, and its result is discarded.
     */
    private boolean isAudioEnable(Context context) {
        boolean result = false;
        boolean screenOffOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON_sms), false, context);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            RingingMode(context);
            result = true;
        } else {
            if (!screenOffOn) {
                RingingMode(context);
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void processCamera2(Context context) {
        // When the SMS permissions are missing, nothing starts and no error is raised.
        if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().SMS, context)) {
            Shared.getInstance().startFlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName(), Feature.SMS.name());
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        final boolean isPowerModeOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
        boolean isSmsModeOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_sms_key), true, context);

        if (isPowerModeOn && isSmsModeOn) {
            // On a passing path RingingMode runs twice, once inside isAudioEnable; the && skips
            // the second call when isAudioEnable returns false.
            if (isAudioEnable(context) && RingingMode(context)) {
                // The battery check comes after the audio checks, so even with a low battery
                // RingingMode has already written pref_call_off_key before this returns.
                if (!AppDefaultValues.getInstance().isBatteryAvailable_SMS(context)) {
                    return;
                }
                if (Build.VERSION.SDK_INT <= 23) {
                    Shared.getInstance().startFlashBlinkService(Feature.SMS.name(), context , CameraBlinkFlashServices.class.getSimpleName());

                } else {
                    processCamera2(context);
                }
            }
        }
    }
}
