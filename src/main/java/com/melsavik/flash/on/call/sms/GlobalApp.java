/*
 * Sets up crash reporting and the shared image loader when the process starts, and keeps
 * process-wide state for the rest of the app. Other code stores and reads a list of installed-app
 * entries through the setter and getter. Network code gets a single OkHttp client that is built on
 * first request and reused after that. The image loader is initialised in onCreate, before any
 * component of the app runs, so later ImageLoader.getInstance() calls find it configured.
 */
package com.melsavik.flash.on.call.sms;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.crashlytics.android.Crashlytics;
import com.melsavik.flash.on.call.sms.model.InstalledAppsData;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class GlobalApp extends Application {
    public static final String TAG = GlobalApp.class.getSimpleName();
    /**
     * Null until setInstalledAppsList is called. The getter hands back this same reference, so any
     * change a caller makes to the list is seen by every other reader.
     */
    ArrayList<InstalledAppsData> installedApps;
    /**
     * Timeouts in seconds, through TIME_UNIT: 30 s to read, 60 s to write, 30 s to connect.
     */
    private final int READ_TIME = 30;
    private final int WRITE_TIME = 60;
    private final int CONNECT_TIME = 30;
    private final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    private OkHttpClient okHttpClient;

    public ArrayList<InstalledAppsData> getInstalledAppsList() {
        return installedApps;
    }

    /**
     * Only the first call builds the client; each later call returns the stored instance, so all
     * callers share one connection pool and one set of settings.
     */
    public OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.readTimeout(this.READ_TIME, this.TIME_UNIT);
            builder.writeTimeout(this.WRITE_TIME, this.TIME_UNIT);
            builder.connectTimeout(this.CONNECT_TIME, this.TIME_UNIT);
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
            // BODY level logs the headers and the full request and response bodies of every call
            // made through this client, so only a debuggable build logs; a release build logs none.
            httpLoggingInterceptor.setLevel((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);
            // Goes into the application interceptor list, so the logger runs once per call and
            // sees each request as the app built it.
            builder.interceptors().add(httpLoggingInterceptor);
            this.okHttpClient = builder.build();
        }
        return this.okHttpClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public void setInstalledAppsList(ArrayList<InstalledAppsData> arrayList) {
        this.installedApps = arrayList;
    }
}
