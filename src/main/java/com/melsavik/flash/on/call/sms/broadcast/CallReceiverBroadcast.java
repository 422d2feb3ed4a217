/*
 * Decides on each phone state broadcast whether to start or stop the camera flash blink service.
 * onReceive first runs dateTimeComparison over every row from DBHandler; inside a stored window
 * the flash is stopped and nothing starts. Otherwise, with the power and call preferences on, a
 * ringing state passes the battery, keyguard, screen and ringer checks and then starts the legacy
 * or Camera2 service by API level, while idle or off-hook stops it. RingingMode reads
 * this.context, so onReceive must assign it first. isRegistered lets register skip registering
 * again while the flag is set.
 */
package com.melsavik.flash.on.call.sms.broadcast;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.AppDefaultValues;
import com.melsavik.flash.on.call.sms.Utils.Feature;
import com.melsavik.flash.on.call.sms.Utils.Shared;
import com.melsavik.flash.on.call.sms.database.DBHandler;
import com.melsavik.flash.on.call.sms.model.DateTimeModel;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;
import com.melsavik.flash.on.call.sms.services.CameraBlinkFlashServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CallReceiverBroadcast extends BroadcastReceiver {
    /**
     * Set by dateTimeComparison on each broadcast; true once some stored row's window contains the
     * current minute.
     */
    private boolean insideStoredWindow = false;
    private List<ActivityManager.RunningServiceInfo> serviceInfos;
    private SimpleDateFormat myFormatDate;
    SimpleDateFormat timeFormat;
    private SharedPreferences sharedPreferences;
    /**
     * Both are overwritten for each row in dateTimeComparison: formattedTime holds the current
     * time as h:mm a, and completeCurrentDate holds today as yyyy-MM-dd.
     */
    private String formattedTime, completeCurrentDate;
    private DBHandler dbHandler;
    /**
     * Set by register inside a finally block, so it becomes true even when registerReceiver
     * throws; only unregisterInternal clears it.
     */
    public boolean isRegistered;
    Context context;
    private final String TAG = "PHONE STATE";


    /**
     * Picks the preference that matches the current ringer mode (silent, vibrate or normal), each
     * defaulting to true when unset. When that preference is on, it writes pref_call_off_key false
     * and returns true; any other mode returns false. It uses the field this.context, not its
     * parameter.
     */
    private boolean RingingMode(Context context) {
        boolean isRing = false;
        AudioManager audio = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        switch (audio.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                if (Shared.getInstance().getBooleanValueFromPreference(this.context.getString(R.string.pref_silent_key), true, this.context)) {
                    Shared.getInstance().saveBooleanToPreferences(this.context.getString(R.string.pref_call_off_key), false, this.context);
                    isRing = true;
                    break;
                }
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (Shared.getInstance().getBooleanValueFromPreference(this.context.getString(R.string.pref_vibrate_key), true, this.context)) {
                    Shared.getInstance().saveBooleanToPreferences(this.context.getString(R.string.pref_call_off_key), false, this.context);
                    isRing = true;
                    break;
                }
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (Shared.getInstance().getBooleanValueFromPreference(this.context.getString(R.string.pref_normal_mode_key), true, this.context)) {
                    Shared.getInstance().saveBooleanToPreferences(this.context.getString(R.string.pref_call_off_key), false, this.context);
                    isRing = true;
                }
                break;
        }
        return isRing;
    }


    /**
     * Scans every stored row and stops at the first whose window contains now. Example: from 9:00
     * PM to 11:30 PM on today's date, with now at 10:15 PM, gives minutesSinceStart = 75 and
     * minutesUntilEnd = 75, so the row matches.
     */
    private void dateTimeComparison() {
        // Stored dates must match yyyy-MM-dd and times h:mm a, because they are joined and parsed
        // with yyyy-MM-dd hh:mm a below. A row that fails to parse is logged and skipped, and does
        // not stop the scan.
        timeFormat = new SimpleDateFormat("h:mm a");
        myFormatDate = new SimpleDateFormat("yyyy-MM-dd");
        Calendar cal = Calendar.getInstance();
        // Reset before the scan so a match from an earlier broadcast does not carry over; with no
        // stored rows it stays false.
        insideStoredWindow = false;
        for (DateTimeModel dateTimeModel : dbHandler.getAllRows()) {
            String timefrom = dateTimeModel.getTimeFrom();
            String timeto = dateTimeModel.getTimeTo();
            String datefrom = dateTimeModel.getDateFrom();
            String dateto = dateTimeModel.getDateTo();
            formattedTime = timeFormat.format(cal.getTime());
            Calendar currentDate = Calendar.getInstance();
            completeCurrentDate = myFormatDate.format(currentDate.getTime());
            try {
                Date today = myFormatDate.parse(completeCurrentDate);
                Date dateFrom = myFormatDate.parse(datefrom);
                Date dateTo = myFormatDate.parse(dateto);
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm a");
                Date dateAndTimeFrom = dateTimeFormat.parse(datefrom + " " + timefrom);
                Date dateAndTimeTo = dateTimeFormat.parse(dateto + " " + timeto);
                // The current time is formatted to h:mm a and parsed back, which drops the
                // seconds. At 10:15:40 PM, now compares as 10:15 PM, so a window ending at 10:15
                // PM still matches.
                Date dateAndTimeCurrent = dateTimeFormat.parse(completeCurrentDate + " " + formattedTime);
                long sinceStart = dateAndTimeCurrent.getTime() - dateAndTimeFrom.getTime();
                long untilEnd = dateAndTimeTo.getTime() - dateAndTimeCurrent.getTime();
                // All three instants fall on whole minutes, so the division is exact; for example,
                // 4,500,000 ms gives 75.
                int minutesSinceStart = (int) (sinceStart / (1000 * 60));
                System.out.println("Difference: From Current: " + (minutesSinceStart));
                int minutesUntilEnd = (int) (untilEnd / (1000 * 60));
                System.out.println("Difference: Current To: " + (minutesUntilEnd));
                // Date gate: today equals the start date and is not past the end date, or today
                // lies after the start date and not past the end date.
                if ((today.equals(dateFrom) && (today.equals(dateTo) || today.before(dateTo)))
                        || (dateFrom.before(today) && !today.after(dateTo))) {
                    // Both bounds are inclusive, so at exactly the end minute minutesUntilEnd is 0
                    // and the row still matches. Because both ends carry their dates, a multi-day
                    // row covers the whole span: from 9:00 PM on day 1 to 11:30 PM on day 3
                    // matches noon on day 2.
                    if (minutesSinceStart >= 0 && minutesUntilEnd >= 0) {
                        insideStoredWindow = true;
                        System.out.println("True");
                        break;
                    } else {
                        insideStoredWindow = false;
                    }
                }
                if (!insideStoredWindow) {
                    continue;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }


    private boolean getCallStatus(Context context) {
        return Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_status_key), false, context);
    }

    /**
     * Returns true when the keyguard is showing, or when the screen is unlocked and SCREEN_OFF_ON
     * is off; only an unlocked screen with SCREEN_OFF_ON on returns false. RingingMode is called
     * here only for its preference write, and onReceive checks its result separately.
     */
    private boolean isAudioEnable(Context context) {
        boolean result;
        boolean screenOffOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.SCREEN_OFF_ON), false, context);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (km.inKeyguardRestrictedInputMode()) {
            RingingMode(context);
            result = true;
        } else if (screenOffOn) {
            result = false;
        } else {
            RingingMode(context);
            result = true;
        }
        return result;
    }

    private void setCallStatus(boolean b, Context context) {
        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_status_key), b, context);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when this receiver is not registered on
     * that context. In that case isRegistered is left as it was.
     */
    private boolean unregisterInternal(Context context) {
        context.unregisterReceiver(this);
        isRegistered = false;
        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        sharedPreferences = context.getSharedPreferences("FlashOnCall", Context.MODE_PRIVATE);
        dbHandler = new DBHandler(this.context);
        // state is null when the intent has no EXTRA_STATE. The low-battery check compares safely,
        // but state.equals below would throw, and the outer catch would log it.
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // Must run before the branch below, since it sets insideStoredWindow.
        dateTimeComparison();
        if (!insideStoredWindow) {
            try {
                final boolean isPowerModeOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_power_key), true, context);
                final boolean isCallModeOn = Shared.getInstance().getBooleanValueFromPreference(context.getString(R.string.pref_call_mode_key), true, context);
                IntentFilter batteryIntent = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                try {
                    // Registering a null receiver only returns the current sticky battery intent.
                    // The result is discarded here and any error is ignored.
                    this.context.getApplicationContext().registerReceiver(null, batteryIntent);
                } catch (Exception ignored) {
                }
                // Both preferences default to true, so this branch runs until the user turns one
                // of them off.
                if (isPowerModeOn && isCallModeOn) {
                    // A low battery skips only the start; idle and off-hook still stop the flash.
                    if (!AppDefaultValues.getInstance().isBatteryAvailable(context) && TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                        return;
                    }
                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                        Log.e(TAG, "Ringing");
                        if (getCallStatus(context)) {
                            setCallStatus(true, context);
                        }
                        if (isAudioEnable(context)) {
                            if (RingingMode(context)) {
                                // At API 23 and below the legacy camera service is used; newer
                                // levels use the Camera2 service, and only when the PHONE
                                // permissions are granted.
                                if (Build.VERSION.SDK_INT <= 23) {
                                    Shared.getInstance().startFlashBlinkService(Feature.CALL.name(), context, CameraBlinkFlashServices.class.getSimpleName());
                                } else {
                                    if (Shared.getInstance().hasPermissionsGranted(Shared.getInstance().PHONE, context)) {
                                        try {
                                            Shared.getInstance().startFlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName(), Feature.CALL.name());
                                        } catch (IllegalArgumentException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }
                        }
                    } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                            Log.e(TAG, "IDLE");
                        } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                            Log.e(TAG, "OFF HOOK");
                        }
                        // Clearing the call status and setting pref_call_off_key true marks the
                        // call as over. RingingMode sets the key back to false on the next ring
                        // that passes its preference check.
                        setCallStatus(false, context);
                        Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
                        if (Build.VERSION.SDK_INT <= 23) {
                            Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
                        } else {
                            try {
                                // Throws if this receiver is not registered on the application
                                // context; the error is swallowed. Clears isRegistered, so a later
                                // register() registers again.
                                unregisterInternal(this.context.getApplicationContext());
                            } catch (IllegalArgumentException e) {
                            } catch (Exception e) {
                            }
                            try {
                                Shared.getInstance().stopCamera2FlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName());
                            } catch (IllegalArgumentException e) {
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Inside a stored window the flash is forced off, whatever the phone state. At API 23
            // and below this stops the legacy service and returns; otherwise it falls through to
            // the Camera2 stop.
            try {
                setCallStatus(false, context);
                Shared.getInstance().saveBooleanToPreferences(context.getString(R.string.pref_call_off_key), true, context);
                if (Build.VERSION.SDK_INT <= 23) {
                    Shared.getInstance().stopFlashBlinkService(context, CameraBlinkFlashServices.class.getSimpleName());
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            try {
                Shared.getInstance().stopCamera2FlashBlinkService(context, Camera2BlinkFlashService.class.getSimpleName());
            } catch (IllegalArgumentException e) {
            } catch (Exception e) {
            }
        }

    }


    /**
     * Returns the sticky intent from registerReceiver on the first call, or null while
     * isRegistered is already true.
     */
    public Intent register(Context context, IntentFilter intentFilter) {
        try {
            return isRegistered ? null : context.registerReceiver(this, intentFilter);
        } finally {
            isRegistered = true;
        }
    }

    /**
     * When not registered, this returns false without touching the context, so it never reaches
     * unregisterReceiver.
     */
    public boolean unregister(Context context) {
        return isRegistered && unregisterInternal(context);
    }
}
