package com.melsavik.flash.on.call.sms.customevent;

import com.melsavik.flash.on.call.sms.model.InstalledAppsData;

import java.util.ArrayList;

/**
 * Told on the main thread when GetInstalledApps has built the list of launchable apps.
 */
public interface OnApplicationLoadReceiver {
    void onApplicationLoad(ArrayList<InstalledAppsData> appsData);
}
