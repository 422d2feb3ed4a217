/*
 * Robolectric tests for the screen that lists launchable apps with a checkbox each, for its menu
 * actions and for the shared like and share helpers. Each test starts from Device.ready(), which
 * returns the GlobalApp. install registers fake packages with launcher filters in the shadow
 * package manager. browserOnly makes only the web store URL resolvable. The first test must run
 * Main before NotificationsAppsActivity so that the installed-apps list exists, and it follows a
 * tap from the row through the preference and the accessibility service; the alert test opens the
 * screen without that list.
 */
package com.melsavik.flash.on.call.sms.activities;

import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.melsavik.flash.on.call.sms.Device;
import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.Shared;
import com.melsavik.flash.on.call.sms.accesibility.MyAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAppsActivityTest {

    /**
     * Application from Device.ready(); the tests inspect its shadow package manager and its queue
     * of started activities and services.
     */
    private GlobalApp app;

    @Before
    public void setUp() {
        // Set before Device.ready() so the grid feed URL is a local address instead of a remote
        // one.
        HomeApps.gridUrlString = "http://127.0.0.1:9/feed";
        app = Device.ready();
    }

    /**
     * Registers a package with one activity named packageName + ".Start" and labelled with label
     * through nonLocalizedLabel, which is the text the list rows are expected to show.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = packageName + ".Start";
        activity.nonLocalizedLabel = label;
        activity.applicationInfo = info.applicationInfo;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter makes queries for launcher intents return this activity, so the
        // package counts as launchable.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(packageName, activity.name), launcher);
    }

    /**
     * Lets the web store link resolve while nothing may handle market: links.
     */
    private void browserOnly() {
        // With checking on, starting an intent that resolves to nothing throws, which forces the
        // code under test to fall back from the market: link to the web URL.
        shadowOf(app).checkActivities(true);
        // An empty ResolveInfo is enough for resolution to succeed, but the URL must match exactly
        // the one the app builds.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + app.getPackageName())), new ResolveInfo());
    }

    /**
     * Reads the app name from a list row; the row layout must contain an appName TextView.
     */
    private static String label(View row) {
        return ((TextView) row.findViewById(R.id.appName)).getText().toString();
    }

    @Test
    public void listsLaunchableAppsSortedAndTapFlipsTheirKey() throws Exception {
        install("com.example.zebra", "Zebra");
        install("com.example.camera", "camera");
        install("com.example.calendar", "Calendar");
        // The preference key is the package name itself; storing true beforehand should make
        // Calendar's checkbox start checked.
        Device.prefs().edit().putBoolean("com.example.calendar", true).commit();
        // Main is started first so that it fills app.getInstalledAppsList(); waitFor polls until
        // that list is no longer null before the screen is opened.
        Robolectric.setupActivity(Main.class);
        Device.waitFor(() -> app.getInstalledAppsList() != null);

        NotificationsAppsActivity screen = Robolectric.setupActivity(NotificationsAppsActivity.class);
        ListView list = (ListView) screen.findViewById(R.id.lvAppsList);
        // populateItems makes the ListView create its child views, so getChildAt works without a
        // real layout pass.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        // The expected order ignores case: Calendar, camera, Zebra. A case-sensitive sort would
        // give Calendar, Zebra, camera, because 'Z' (90) sorts before 'c' (99).
        assertEquals("Calendar", label(list.getChildAt(0)));
        assertEquals("camera", label(list.getChildAt(1)));
        assertEquals("Zebra", label(list.getChildAt(2)));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.appCheck)).isChecked());

        // Clicking the camera row should flip its key from absent (false) to true; populateItems
        // runs again so the rebuilt row shows the new state.
        list.getChildAt(1).performClick();
        shadowOf(list).populateItems();
        assertTrue(Device.prefs().getBoolean("com.example.camera", false));
        assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.appCheck)).isChecked());
        // The click must also update the item in the app-wide list. Index 1 is camera only because
        // that list holds the same sorted order.
        assertTrue(app.getInstalledAppsList().get(1).isDefaultValue());

        // A notification-state event from the now-enabled package, carrying a Notification, should
        // start a flash service with feature NOTIFICATION. Clearing started services first makes
        // getNextStartedService return the one this event caused.
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName("com.example.camera");
        event.setParcelableData(new Notification());
        shadowOf(app).clearStartedServices();
        Robolectric.setupService(MyAccessibilityService.class).onAccessibilityEvent(event);
        assertEquals("NOTIFICATION", Device.feature(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void withoutAListTheAlertClosesTheScreen() {
        // Main is not started here, so there is no installed-apps list and the screen shows the
        // "No Application Found" alert.
        NotificationsAppsActivity screen = Robolectric.setupActivity(NotificationsAppsActivity.class);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Application Found", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button handlers are posted to the main looper; without idling it, the activity
        // would not be finishing yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bannerHidesAfterTheFailedLoadAndBackClosesTheScreen() throws Exception {
        NotificationsAppsActivity screen = Robolectric.setupActivity(NotificationsAppsActivity.class);
        // Blocks until the screen hides the ad view after the banner fails to load; back then
        // finishes the screen.
        Device.waitFor(() -> screen.findViewById(R.id.adView).getVisibility() == View.GONE);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void menuLikeMailAndPrivacy() {
        NotificationsAppsActivity screen = Robolectric.setupActivity(NotificationsAppsActivity.class);
        String market = "market://details?id=" + app.getPackageName();
        browserOnly();
        // The like item tries the market: link first. With only the web link resolvable it opens
        // that; once market: also resolves, it opens market: instead.
        shadowOf(screen).clickMenuItem(R.id.like_btn);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), new ResolveInfo());
        shadowOf(screen).clickMenuItem(R.id.like_btn);
        assertEquals(market, shadowOf(app).getNextStartedActivity().getDataString());

        // Checking is turned off so that the chooser intent is recorded even though nothing
        // resolves it.
        shadowOf(app).checkActivities(false);
        shadowOf(screen).clickMenuItem(R.id.action_mail);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser, so its mailto scheme and subject are read from
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Flash on call app feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        shadowOf(screen).clickMenuItem(R.id.privacy);
        AlertDialog privacy = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        assertEquals("Close", privacy.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The positive button, labelled Close, dismisses the privacy dialog once the looper has
        // run.
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(privacy.isShowing());
    }

    @Test
    public void sharedLikeFallsBackAndShareOffersTheStoreLink() {
        NotificationsAppsActivity screen = Robolectric.setupActivity(NotificationsAppsActivity.class);
        browserOnly();
        // Shared.like falls back to the http web link in the same way as the menu item when
        // market: does not resolve.
        Shared.getInstance().like(screen);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());

        shadowOf(app).checkActivities(false);
        Shared.getInstance().shareApplication(screen);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the suffix is checked, since the text may carry a message before the link; the
        // share link is https while the like fallback is http.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
    }
}
