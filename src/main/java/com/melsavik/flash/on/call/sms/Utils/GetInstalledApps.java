/*
 * Builds an alphabetical list of the launchable apps on the device off the main thread, then hands
 * it to the application object and a listener. doInBackground runs loadInstalledApps, which wraps
 * getInstalledApps, and onPostExecute passes the result to deliverResult. Each entry carries the
 * app's package name, label, icon and a saved per-package boolean. The Activity given to the
 * constructor supplies the package manager, the preferences and the application object, so it must
 * still be usable when the task runs and when it finishes.
 */
package com.melsavik.flash.on.call.sms.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.customevent.OnApplicationLoadReceiver;
import com.melsavik.flash.on.call.sms.model.InstalledAppsData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GetInstalledApps extends AsyncTask<Void, Void, ArrayList<InstalledAppsData>> {


    Activity activity;
    OnApplicationLoadReceiver loadListener;

    public GetInstalledApps(Activity activity, OnApplicationLoadReceiver loadListener) {
        this.activity = activity;
        this.loadListener = loadListener;
    }


    /**
     * Asks the package manager for every activity that answers MAIN with the LAUNCHER category, so
     * only apps with a launcher entry appear. Entries are filtered on their application flags, and
     * this app's own package is dropped.
     */
    private ArrayList<InstalledAppsData> getInstalledApps(Activity activity) {

        PackageManager packageManager = activity.getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0);

        ArrayList<InstalledAppsData> appsInList_ = new ArrayList<InstalledAppsData>();
        for (ResolveInfo resolveInfo : pkgAppsList) {
            if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 1 && (resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
                String PackageName_ = resolveInfo.activityInfo.packageName;
                String appName_ = resolveInfo.loadLabel(activity.getPackageManager()).toString();
                Drawable appIcon_ = resolveInfo.loadIcon(activity.getPackageManager());
                // The saved value is keyed by package name and defaults to false, so an app the
                // user never toggled starts unchecked.
                boolean userValue_ = Shared.getInstance().getBooleanValueFromPreference(PackageName_, false, activity);

                if (!PackageName_.equalsIgnoreCase(activity.getPackageName())) {
                    InstalledAppsData installedAppsData_ = new InstalledAppsData(PackageName_, appName_, appIcon_, userValue_);
                    appsInList_.add(installedAppsData_);
                }

            }

        }

        if (appsInList_ != null) {
            // Sorts by label ignoring case, so "alpha" comes before "Beta" although plain
            // compareTo would put "Beta" first.
            Collections.sort(appsInList_, new Comparator<InstalledAppsData>() {
                @Override
                public int compare(InstalledAppsData installedAppsData, InstalledAppsData t1) {
                    return installedAppsData.getAppName().compareToIgnoreCase(t1.getAppName());
                }
            });
        }

        return appsInList_;
    }


    protected ArrayList<InstalledAppsData> loadInstalledApps(Void... params) {
        ArrayList<InstalledAppsData> result_ = null;
        // An OutOfMemoryError while loading labels and icons leaves result_ null, so the task ends
        // without delivering anything.
        try {
            result_ = getInstalledApps(activity);
        } catch (OutOfMemoryError e) {
        }
        return result_;
    }


    protected void deliverResult(ArrayList<InstalledAppsData> data) {
        super.onPostExecute(data);

        // A null list is dropped here, so neither the application object nor the listener hears
        // about a failed load.
        if (data != null) {
            ((GlobalApp) activity.getApplicationContext()).setInstalledAppsList(data);
            loadListener.onApplicationLoad(data);
        }

    }

    /**
     * Runs on AsyncTask's worker thread; onPostExecute then runs deliverResult on the main thread,
     * where touching the listener's views is allowed.
     */
    @Override
    protected ArrayList<InstalledAppsData> doInBackground(Void... params) {
        return loadInstalledApps(params);
    }

    @Override
    protected void onPostExecute(ArrayList<InstalledAppsData> installedAppsData) {
        deliverResult(installedAppsData);
    }
}
