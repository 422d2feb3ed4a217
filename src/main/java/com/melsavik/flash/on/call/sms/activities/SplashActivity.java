/*
 * Shows a loading indicator, then opens Main and finishes itself. On the timer path, the launch
 * runs after a 1000 ms delay on a main-thread Handler. Otherwise, BaseActivity's permission flow
 * calls onPermissionGranted, which launches Main at once. Pressing back cancels a pending timed
 * launch.
 */
package com.melsavik.flash.on.call.sms.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.view.View;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.Shared;

public class SplashActivity extends BaseActivity
{
    private CoordinatorLayout coordinatorLayout;
    /**
     * Delay in milliseconds before the timed launch.
     */
    private int SPLASH_TIME_OUT = 1000;
    Handler handler;
    /**
     * Kept in a field so onBackPressed can remove the same Runnable from the handler.
     */
    Runnable launchRunnable;

    void startSplashTimer() {
        launchRunnable =  new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(SplashActivity.this, Main.class);
                startActivity(i);
                hideLoadingIndicator();
                // close this activity
                finish();
            }
        };
        // The handler was created in onCreate on the main thread, so the launch also runs there.
        handler.postDelayed(launchRunnable,SPLASH_TIME_OUT);

    }


    void showLoadingIndicator(){
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.VISIBLE);
    }

    void hideLoadingIndicator(){
        findViewById(R.id.avloadingIndicatorView).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Drops a pending timed launch, so Main does not open after the user has left the splash
        // screen.
        handler.removeCallbacks(launchRunnable);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_layout);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        handler = new Handler();

        // Prepared before Shared is queried just below.
        Shared.getInstance().initPref(getContext());

        showLoadingIndicator();
        // If isNotMarshMallow returns true or the permissions are already granted, the timer is
        // used. Otherwise the launch waits for onPermissionGranted.
        if(Shared.getInstance().isNotMarshMallow())
        {
            startSplashTimer();
        } else if(hasPermissionsGranted()){

            startSplashTimer();

        }else{
            processMultiplePermissions(coordinatorLayout);

        }


    }

    @Override
    public void onPermissionGranted() {
        // Permission path: opens Main right away, without the splash delay.
        super.onPermissionGranted();
        Intent i = new Intent(SplashActivity.this, Main.class);
        startActivity(i);
        hideLoadingIndicator();
        finish();
    }
}
