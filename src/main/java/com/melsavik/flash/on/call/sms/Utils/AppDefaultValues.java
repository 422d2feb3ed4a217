/*
 * Holds fixed default numbers on one shared instance and reads the current battery level. It
 * decides whether there is enough charge for a feature by comparing that level with a threshold
 * saved in Shared's preferences. FLASH_PERCENT (15) is the threshold used when no value has been
 * saved. The two isBatteryAvailable methods differ only in which preference key they read.
 */
package com.melsavik.flash.on.call.sms.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.melsavik.flash.on.call.sms.R;

public class AppDefaultValues {

    private static AppDefaultValues ourInstance = new AppDefaultValues();
    public final int FLASH_CALL_COUNT = 350;
    public final int FLASH_SMS_COUNT = 3;
    public final int FLASH_TEST_COUNT = 3;
    public final int FLASH_SLEEP = 50;
    public final int FLASH_PERCENT = 15;
    public final int FLASH_ON_TIME = 1550;
    public final int FLASH_OFF_TIME = 250;

    private AppDefaultValues() {
    }

    public static AppDefaultValues getInstance() {
        return ourInstance;
    }

    public int getBatteryPercentage(Context context) {
        int batteryLevel;
        try {
            // Registering a null receiver for this sticky broadcast returns the last battery
            // intent without keeping a registration.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            // Gives the raw "level" extra, not scaled against the "scale" extra. It is -1 when the
            // extra is missing and 0 when no intent comes back; any exception gives 15 instead.
            batteryLevel = batteryStatus != null ? batteryStatus.getIntExtra("level", -1) : 0;
        } catch (RuntimeException e) {
            batteryLevel = 15;
        } catch (Exception e) {
            batteryLevel = 15;
        }
        return batteryLevel;
    }

    public boolean isBatteryAvailable(Context context) {
        // The comparison is strict. With threshold 15, a level of 15 gives false and 16 gives
        // true, and a missing level (-1) always gives false.
        return getBatteryPercentage(context) > Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percent), FLASH_PERCENT, context);
    }

    public boolean isBatteryAvailable_SMS(Context context) {
        return getBatteryPercentage(context) > Shared.getInstance().getIntValueFromPreference(context.getString(R.string.pref_battery_percentSMS), FLASH_PERCENT, context);
    }
}
