package com.melsavik.flash.on.call.sms.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.Shared;
import com.melsavik.flash.on.call.sms.customevent.OnApplicationLoadReceiver;
import com.melsavik.flash.on.call.sms.model.InstalledAppsData;

import java.util.ArrayList;

/**
 * Permission handling shared by the screens. Subclasses override onPermissionGranted and
 * onApplicationLoad.
 */
public class BaseActivity extends AppCompatActivity implements OnApplicationLoadReceiver {

    private static final int PERMISSIONS_REQUEST = 100;
    /**
     * The request code Shared.startInstalledAppDetailsActivity uses for the app's details screen.
     */
    private static final int APP_DETAILS_REQUEST = 200;
    private View permissionView;

    public Context getContext() {
        return this;
    }

    /**
     * Shared's SMS and PHONE arrays together: camera, phone state and SMS.
     */
    private String[] getPermissions() {
        return new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS};
    }

    public boolean hasPermissionsGranted() {
        return Shared.getInstance().hasPermissionsGranted(getPermissions(), this);
    }

    /**
     * Asks for every permission at once; a denial is shown on the given view.
     */
    public void processMultiplePermissions(View view) {
        permissionView = view;
        ActivityCompat.requestPermissions(this, getPermissions(), PERMISSIONS_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSIONS_REQUEST) {
            return;
        }
        if (hasPermissionsGranted()) {
            onPermissionGranted();
        } else {
            Shared.getInstance().showSnackBarWithAction(permissionView, this, getString(R.string.permission_denied), Color.WHITE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the app's details screen, where the user may have granted the permissions.
        if (requestCode == APP_DETAILS_REQUEST) {
            if (hasPermissionsGranted()) {
                onPermissionGranted();
            } else {
                processMultiplePermissions(permissionView);
            }
        }
    }

    public void onPermissionGranted() {
    }

    @Override
    public void onApplicationLoad(ArrayList<InstalledAppsData> appsData) {
    }
}
