package com.melsavik.flash.on.call.sms.Utils;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.services.Camera2BlinkFlashService;
import com.melsavik.flash.on.call.sms.services.CameraBlinkFlashServices;

public class Shared {

    private static Shared ourInstance = new Shared();
    public final String[] SMS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS};
    public final String[] PHONE = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    public final String[] CAMERA = new String[]{Manifest.permission.CAMERA};
    /**
     * Loaded lazily from the first context passed to any accessor. Later calls reuse it and ignore
     * their own context. initPref always reloads it.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private Shared() {
    }

    public static Shared getInstance() {
        return ourInstance;
    }

    public boolean containsKey(String str, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.contains(str);
    }

    public Boolean getBooleanValueFromPreference(String str, boolean z, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(str, z);
    }

    public int getIntValueFromPreference(String str, int i, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getInt(str, i);
    }

    public long getLongValueFromPreference(String str, long j, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getLong(str, j);
    }

    public String getPackageName(Activity activity) {
        return activity.getPackageName().toString();
    }

    public String getStringValueFromPreference(String str, String str2, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getString(str, str2);
    }

    /**
     * Returns false at the first permission that is not granted, where 0 is the granted result. An
     * empty array gives true.
     */
    public boolean hasPermissionsGranted(String[] strArr, Context context) {
        boolean z = false;
        for (int i = 0; i < strArr.length; i++) {
            if (ContextCompat.checkSelfPermission(context, strArr[i]) != 0) {
                return z;
            }
        }
        z = true;
        return z;
    }

    public void initPref(Context context) {
        prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
    }

    /**
     * str must be the simple class name of a service in the app's services package. Any exception
     * during the lookup is printed and reported as not running.
     */
    public boolean isFlashBlinkRunning(Context context, String str) {
        try {
            String str2 = context.getPackageName().toString() + ".services." + str;
            // Integer.MAX_VALUE asks for every running service, so no list limit can hide the
            // match.
            for (ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (str2.equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isNotMarshMallow() {
        return Build.VERSION.SDK_INT < 23;
    }

    /**
     * Tries the market scheme first. If no activity handles it, falls back to the web store
     * listing.
     */
    public void like(Activity activity) {
        try {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName(activity))));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName(activity))));
        }
    }

    public void saveBooleanToPreferences(String str, Boolean bool, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        // commit writes synchronously on the calling thread. The shared editor field is replaced
        // on each save.
        editor = prefs.edit();
        editor.putBoolean(str, bool.booleanValue());
        editor.commit();
    }

    public void saveIntToPreferences(String str, int i, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        editor = prefs.edit();
        editor.putInt(str, i);
        editor.commit();
    }

    public void saveLongToPreferences(String str, long j, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        editor = prefs.edit();
        editor.putLong(str, j);
        editor.commit();
    }

    public void saveStringToPreferences(String str, String str2, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        editor = prefs.edit();
        editor.putString(str, str2);
        editor.commit();
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public ObjectAnimator setAnim(ImageView imageView) {
        // With a single target value, the view scales from its current size to 1.1. Infinite
        // repeats in REVERSE mode make it pulse, 750 ms each way.
        ObjectAnimator ofPropertyValuesHolder = ObjectAnimator.ofPropertyValuesHolder(imageView, new PropertyValuesHolder[]{PropertyValuesHolder.ofFloat("scaleX", new float[]{1.1f}), PropertyValuesHolder.ofFloat("scaleY", new float[]{1.1f})});
        ofPropertyValuesHolder.setDuration(750);
        ofPropertyValuesHolder.setRepeatCount(-1);
        ofPropertyValuesHolder.setRepeatMode(ValueAnimator.REVERSE);
        return ofPropertyValuesHolder;
    }

    public void shareApplication(Activity activity) {
        Intent intent = new Intent();
        intent.addFlags(1);
        intent.addFlags(2);
        intent.setAction("android.intent.action.SEND");
        intent.putExtra("android.intent.extra.TEXT", "You Can Download It From Here \nhttps://play.google.com/store/apps/details?id=" + getPackageName(activity));
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, "Share Link via"));
    }

    /**
     * A message with one OK button that runs the given listener; only that button closes it.
     */
    public void showAlertDialog(String str, Context context, DialogInterface.OnClickListener onClickListener) {
        new AlertDialog.Builder(context).setMessage(str).setCancelable(false).setPositiveButton("OK", onClickListener).show();
    }

    public void showErrorLog(String str, String str2) {
        Log.e(str, str2);
    }

    public void showSnackBar(View view, Activity activity, String str, int i) {
        Snackbar make = Snackbar.make(view, str, 0);
        // Looks up the Snackbar's own text view by id to recolour it and set the asset font. i
        // goes to setTextColor, so it is a colour value, not a resource id.
        TextView textView = (TextView) make.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(i);
        textView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "CaviarDreams.ttf"));
        make.show();
    }

    public void showSnackBarWithAction(View view, final Activity activity, String str, int i) {
        // The Settings action opens this app's details screen in system settings.
        Snackbar action = Snackbar.make(view, str, 0).setAction("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInstalledAppDetailsActivity(activity);
            }
        });
        TextView textView = (TextView) action.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(i);
        textView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "CaviarDreams.ttf"));
        action.show();
    }

    /**
     * The argument order picks the service. Here str is checked as the running service name, str2
     * is sent as the feature type, and Camera2BlinkFlashService is started.
     */
    public void startFlashBlinkService(Context context, String str, String str2) {
        if (!getInstance().isFlashBlinkRunning(context, str)) {
            context.startService(new Intent(context, Camera2BlinkFlashService.class).putExtra(context.getString(R.string.feature_type), str2));
        }
    }

    /**
     * In this order, str is the feature type and str2 is the running service name, and
     * CameraBlinkFlashServices is started. Neither overload starts anything if the named service
     * is already running.
     */
    public void startFlashBlinkService(String str, Context context, String str2) {
        if (!getInstance().isFlashBlinkRunning(context, str2)) {
            context.startService(new Intent(context, CameraBlinkFlashServices.class).putExtra(context.getString(R.string.feature_type), str));
        }
    }

    public void startInstalledAppDetailsActivity(Activity activity) {
        // A null activity is silently ignored.
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            intent.addFlags(268435456);
            intent.addFlags(1073741824);
            intent.addFlags(8388608);
            // Request code 200 is what the calling activity's onActivityResult receives when the
            // user returns.
            activity.startActivityForResult(intent, 200);
        }
    }

    /**
     * Stops the service only if the one named by str is running. The name checked is separate from
     * the class being stopped.
     */
    public void stopCamera2FlashBlinkService(Context context, String str) {
        if (getInstance().isFlashBlinkRunning(context, str)) {
            context.stopService(new Intent(context, Camera2BlinkFlashService.class));
        }
    }

    public void stopFlashBlinkService(Context context, String str) {
        if (getInstance().isFlashBlinkRunning(context, str)) {
            context.stopService(new Intent(context, CameraBlinkFlashServices.class));
        }
    }
}
