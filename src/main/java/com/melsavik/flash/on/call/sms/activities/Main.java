package com.melsavik.flash.on.call.sms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.Feature;
import com.melsavik.flash.on.call.sms.Utils.GetInstalledApps;
import com.melsavik.flash.on.call.sms.Utils.Shared;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;
import com.melsavik.flash.on.call.sms.services.CameraBlinkFlashServices;

/**
 * The screen the splash opens: the settings, the test and SOS buttons, the entry to the
 * notification apps and the promo grid.
 */
public class Main extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.btnNotificationApps).setOnClickListener(this);
        findViewById(R.id.btnTestCall).setOnClickListener(this);
        findViewById(R.id.btnTestSms).setOnClickListener(this);
        findViewById(R.id.btnSos).setOnClickListener(this);
        // NotificationsAppsActivity finds the list in GlobalApp once this has run.
        new GetInstalledApps(this, this).execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNotificationApps:
                startActivity(new Intent(this, NotificationsAppsActivity.class));
                break;
            case R.id.btnTestCall:
                startTestFlash(Feature.TEST);
                break;
            case R.id.btnTestSms:
                startTestFlash(Feature.TEST_SMS);
                break;
            case R.id.btnSos:
                // SOS runs on the legacy service only; pressed again while it runs, the call-off
                // flag ends its loop.
                if (Shared.getInstance().isFlashBlinkRunning(this, CameraBlinkFlashServices.class.getSimpleName())) {
                    setCallOff(true);
                } else {
                    setCallOff(false);
                    Shared.getInstance().startFlashBlinkService(Feature.SOS.name(), this, CameraBlinkFlashServices.class.getSimpleName());
                }
                break;
        }
    }

    private void setCallOff(boolean callOff) {
        Shared.getInstance().saveBooleanToPreferences(getString(R.string.pref_call_off_key), callOff, this);
    }

    /**
     * Picks the service as MyAccessibilityService does. The call-off flag is cleared first, since
     * a set flag ends the blink loop.
     */
    private void startTestFlash(Feature feature) {
        setCallOff(false);
        if (Shared.getInstance().isNotMarshMallow()) {
            Shared.getInstance().startFlashBlinkService(feature.name(), this, CameraBlinkFlashServices.class.getSimpleName());
        } else {
            Shared.getInstance().startFlashBlinkService(this, Camera2BlinkFlashService.class.getSimpleName(), feature.name());
        }
    }

    /**
     * Every setting the receivers and services read, stored in the app's preference file.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            getPreferenceManager().setSharedPreferencesName(getString(R.string.app_pref_name));
            setPreferencesFromResource(R.xml.settings, rootKey);
        }
    }
}
