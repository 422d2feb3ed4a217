/*
 * Runs the app's startup under Robolectric. The launcher activity is looked up from the package
 * manager rather than named, built through its full lifecycle, and its permission request is
 * answered with grants. The main looper is then drained so that the activity's handover to the
 * next screen takes place. That screen is built in turn and its plain buttons and preference tree
 * are printed. The test passes if the launcher activity is finishing.
 */
package com.melsavik.flash.on.call.sms;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;

import com.melsavik.flash.on.call.sms.activities.HomeApps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: the launcher activity, the permission prompt answered by
 * granting, then the Main screen it opens. Prints what Main shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The promo feed's server is not available here; a closed loopback port stands in.
        HomeApps.gridUrlString = "http://127.0.0.1:9/feed";
        // The cast requires the manifest to name GlobalApp as the application class; with any
        // other class a ClassCastException ends the test.
        GlobalApp app = (GlobalApp) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Resolved from the manifest's launcher entry, so the test follows whichever activity is
        // declared there.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();

        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // A new int array holds only zeros, and PackageManager.PERMISSION_GRANTED is 0, so this
        // array reports every permission as granted.
        int[] granted = new int[asked.length];
        // Called by hand because Robolectric does not answer a permission request on its own. The
        // stored request code is passed back so the activity's request-code check passes.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, granted);
        // Runs posted work, such as a delayed launch, so the next activity has been started before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();

        // Null here would mean the splash never launched anything, and the next line would throw.
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Main: " + main.getClass().getSimpleName());
        // Starting from the decor view reaches every button in the window, whatever layout holds
        // it.
        printButtons(main.getWindow().getDecorView());
        for (android.support.v4.app.Fragment fragment : ((android.support.v4.app.FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragmentCompat) {
                printPreferences(((PreferenceFragmentCompat) fragment).getPreferenceScreen(), "");
            }
        }
        assertTrue(splash.isFinishing());
    }

    private static void printButtons(View view) {
        // CompoundButton extends Button, so checkboxes and switches are excluded and only plain
        // buttons are printed.
        if (view instanceof Button && !(view instanceof CompoundButton)) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printPreferences(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            System.out.println("  " + indent + "setting: " + preference.getTitle());
            // Categories and nested screens are groups themselves, so recursing with a deeper
            // indent prints the whole tree.
            if (preference instanceof PreferenceGroup) {
                printPreferences((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
