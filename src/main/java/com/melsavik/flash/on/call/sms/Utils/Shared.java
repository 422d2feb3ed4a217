/*
 * A singleton of helpers shared across the app. It reads and writes preferences in one private
 * file named by app_pref_name. It checks groups of runtime permissions and finds a running service
 * by its class name, and that check gates starting and stopping the two flash blink services. It
 * also builds snackbars, a dialog, a pulse animator, and share, rating and app-settings intents.
 * The preferences handle is opened by whichever call comes first and is reused after that.
 */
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
import android.content.pm.PackageManager;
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
    /**
     * Permission groups meant for hasPermissionsGranted; each group includes CAMERA.
     */
    public final String[] SMS = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECEIVE_SMS};
    public final String[] PHONE = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE};
    public final String[] CAMERA = new String[]{Manifest.permission.CAMERA};
    /**
     * Opened lazily by every getter and saver, or eagerly by initPref. The editor is replaced on
     * each save, so it holds only the most recent edit.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    private Shared() {
    }

    public static Shared getInstance() {
        return ourInstance;
    }

    /**
     * Tells an unset key apart from one set to the default value, which the typed getters cannot
     * do.
     */
    public boolean containsKey(String key, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.contains(key);
    }

    public Boolean getBooleanValueFromPreference(String key, boolean defaultValue, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getBoolean(key, defaultValue);
    }

    public int getIntValueFromPreference(String key, int defaultValue, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getInt(key, defaultValue);
    }

    public long getLongValueFromPreference(String key, long defaultValue, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getLong(key, defaultValue);
    }

    public String getPackageName(Activity activity) {
        return activity.getPackageName();
    }

    public String getStringValueFromPreference(String key, String defaultValue, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        return prefs.getString(key, defaultValue);
    }

    /**
     * Returns false at the first permission that is not granted. An empty array gives true.
     */
    public boolean hasPermissionsGranted(String[] permissions, Context context) {
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(context, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reopens the file unconditionally and replaces any cached handle.
     */
    public void initPref(Context context) {
        prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
    }

    /**
     * serviceName must be the simple class name of a service in the app's services package. Any
     * exception during the lookup is printed and reported as not running.
     */
    public boolean isFlashBlinkRunning(Context context, String serviceName) {
        try {
            // With serviceName "CameraBlinkFlashServices" this becomes the package name plus
            // ".services.CameraBlinkFlashServices". It matches only when the application id equals
            // the Java package that holds the services.
            String className = context.getPackageName() + ".services." + serviceName;
            // Integer.MAX_VALUE asks the system for every running service it will report, with no
            // count limit.
            for (ActivityManager.RunningServiceInfo serviceInfo : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (className.equals(serviceInfo.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean isNotMarshMallow() {
        // API 23 is the first level with runtime permissions, so true means permissions granted at
        // install are enough.
        return Build.VERSION.SDK_INT < 23;
    }

    public void like(Activity activity) {
        try {
            // Tries the store app's market URI first. If no activity handles it, it falls back to
            // the web page for the same package id.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=" + getPackageName(activity))));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName(activity))));
        }
    }

    public void saveBooleanToPreferences(String key, Boolean value, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        // commit() writes synchronously on the calling thread and returns whether it succeeded;
        // the result is ignored here. The same holds for each save method below.
        editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void saveIntToPreferences(String key, int value, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveLongToPreferences(String key, long value, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void saveStringToPreferences(String key, String value, Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(context.getString(R.string.app_pref_name), Context.MODE_PRIVATE);
        }
        editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public ObjectAnimator setAnim(ImageView imageView) {
        // Scales the view to 110% and back over 750 ms each way, repeating forever. The caller
        // must start the animator and cancel it, or it keeps running.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(imageView, PropertyValuesHolder.ofFloat("scaleX", 1.1f), PropertyValuesHolder.ofFloat("scaleY", 1.1f));
        animator.setDuration(750);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }

    public void shareApplication(Activity activity) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setAction("android.intent.action.SEND");
        // The shared text carries the store link built from the activity's own package name, so
        // each build shares its own listing.
        intent.putExtra("android.intent.extra.TEXT", "You Can Download It From Here \nhttps://play.google.com/store/apps/details?id=" + getPackageName(activity));
        intent.setType("text/plain");
        activity.startActivity(Intent.createChooser(intent, "Share Link via"));
    }

    /**
     * A message with one OK button that runs the given listener; only that button closes it.
     */
    public void showAlertDialog(String message, Context context, DialogInterface.OnClickListener onClickListener) {
        // Without setCancelable(false), back or an outside tap could dismiss the dialog without
        // running the listener.
        new AlertDialog.Builder(context).setMessage(message).setCancelable(false).setPositiveButton("OK", onClickListener).show();
    }

    public void showErrorLog(String tag, String message) {
        Log.e(tag, message);
    }

    public void showSnackBar(View view, Activity activity, String message, int textColor) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        // Looks up the Snackbar's own text view by id to recolour it and set the asset font.
        // textColor goes to setTextColor, so it is a colour value, not a resource id.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "CaviarDreams.ttf"));
        snackbar.show();
    }

    public void showSnackBarWithAction(View view, final Activity activity, String message, int textColor) {
        // Same styling as showSnackBar, plus a "Settings" action that opens this app's system
        // details page.
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startInstalledAppDetailsActivity(activity);
            }
        });
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(textColor);
        textView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "CaviarDreams.ttf"));
        snackbar.show();
    }

    /**
     * The argument order picks the service. This order starts Camera2BlinkFlashService.
     */
    public void startFlashBlinkService(Context context, String serviceName, String featureType) {
        // getInstance() returns this same object, so the check uses the shared state.
        if (!getInstance().isFlashBlinkRunning(context, serviceName)) {
            context.startService(new Intent(context, Camera2BlinkFlashService.class).putExtra(context.getString(R.string.feature_type), featureType));
        }
    }

    /**
     * This order starts CameraBlinkFlashServices. Neither overload starts anything if the named
     * service is already running.
     */
    public void startFlashBlinkService(String featureType, Context context, String serviceName) {
        if (!getInstance().isFlashBlinkRunning(context, serviceName)) {
            context.startService(new Intent(context, CameraBlinkFlashServices.class).putExtra(context.getString(R.string.feature_type), featureType));
        }
    }

    public void startInstalledAppDetailsActivity(Activity activity) {
        // A null activity does nothing. Request code 200 lets the calling activity recognise the
        // return in onActivityResult.
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings screen off the back stack and
            // out of the recents list once the user leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            activity.startActivityForResult(intent, 200);
        }
    }

    /**
     * Stops the service only if the one named by serviceName is running. The name checked is
     * separate from the class being stopped.
     */
    public void stopCamera2FlashBlinkService(Context context, String serviceName) {
        if (getInstance().isFlashBlinkRunning(context, serviceName)) {
            context.stopService(new Intent(context, Camera2BlinkFlashService.class));
        }
    }

    public void stopFlashBlinkService(Context context, String serviceName) {
        // Like stopCamera2FlashBlinkService, but it stops CameraBlinkFlashServices, still gated on
        // whatever serviceName names.
        if (getInstance().isFlashBlinkRunning(context, serviceName)) {
            context.stopService(new Intent(context, CameraBlinkFlashServices.class));
        }
    }
}
