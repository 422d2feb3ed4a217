/*
 * Blinks the flash with the older android.hardware.Camera API by switching the flash mode between
 * torch and off. onStartCommand picks the count and on/off times for the feature type in the
 * intent, then runs runFlashLoop in an AsyncTask. That loop opens the camera, starts a preview,
 * blinks flashCount times unless the call-off preference is set, and releases the camera before
 * stopping the service. runFlashLoop, blinkOnce and flashOnOff share mCamera, params and
 * isFlashOn, so the camera must be open before blinkOnce runs.
 */
package com.melsavik.flash.on.call.sms.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.AppDefaultValues;
import com.melsavik.flash.on.call.sms.Utils.Feature;
import com.melsavik.flash.on.call.sms.Utils.Shared;

public class CameraBlinkFlashServices extends Service {

    private Camera.Parameters params;
    /**
     * Records the mode flashOnOff set last so that each call flips it; it starts false, and a full
     * on/off pair leaves it false.
     */
    private boolean isFlashOn;



    private Camera mCamera = null;
    private int flashCount;
    private int flashSleep;
    int onTime;
    int offTime;
    /**
     * Set true only for CALL and false for TEST, TEST_SMS and SOS; SMS and NOTIFICATION keep the
     * value from an earlier start.
     */
    private boolean isCall;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor prefEditor;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("OnDestroy", "Thread");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences = getApplicationContext().getSharedPreferences("FlashOnCall", MODE_PRIVATE);
        try {

            // A null intent, a missing extra or an unknown type throws; the catch skips blinking
            // and stops the service.
            String type = intent.getExtras().getString(getString(R.string.feature_type));

            // SOS gives 3000 blinks of 200 ms on and 200 ms off, about 20 minutes, unless the
            // call-off preference ends the loop sooner.
            switch (Feature.valueOf(type)) {
                case SMS:
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
                    flashSleep = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_blink_speed_key), AppDefaultValues.getInstance().FLASH_SLEEP, getApplicationContext());
                    offTime = sharedPreferences.getInt("mypref_off_time_sms", 200);
                    onTime = sharedPreferences.getInt("mypref_on_time_sms", 200);
                    break;
                case CALL:
                    isCall = true;
                    flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.pref_flash_amount_key), AppDefaultValues.getInstance().FLASH_CALL_COUNT, getApplicationContext());
                    flashSleep = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_blink_speed_key), AppDefaultValues.getInstance().FLASH_SLEEP, getApplicationContext());
                    offTime = sharedPreferences.getInt("mypref_off_time", 200);
                    onTime = sharedPreferences.getInt("mypref_on_time", 200);
                    break;
                case NOTIFICATION:
                    flashCount = 3;
                    flashSleep = AppDefaultValues.getInstance().FLASH_SLEEP;
                    offTime = sharedPreferences.getInt("mypref_off_time_sms", 200);
                    onTime = sharedPreferences.getInt("mypref_on_time_sms", 200);
                    break;
                case TEST:
                    flashCount = AppDefaultValues.getInstance().FLASH_TEST_COUNT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_SLEEP;
                    offTime = sharedPreferences.getInt("mypref_off_time", 200);
                    onTime = sharedPreferences.getInt("mypref_on_time", 200);
                    isCall = false;
                    break;
                case TEST_SMS:
                    flashCount = AppDefaultValues.getInstance().FLASH_TEST_COUNT;
                    flashSleep = AppDefaultValues.getInstance().FLASH_SLEEP;
                    offTime = sharedPreferences.getInt("mypref_off_time_sms", 200);
                    onTime = sharedPreferences.getInt("mypref_on_time_sms", 200);
                    isCall = false;
                    break;
                case SOS:
                    flashCount = 3000;
                    flashSleep = AppDefaultValues.getInstance().FLASH_SLEEP;
                    offTime = 200;
                    onTime = 200;
                    isCall = false;
                    break;
            }

            // In call mode the call-off preference is checked first, so a call already marked off
            // stops the service without opening the camera.
            if (isCall) {
                if (!Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext()))
                    new FlashTask().execute();
                else
                    stopSelf();
            } else
                new FlashTask().execute();

        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
        return START_STICKY;
    }


    /**
     * Expects isFlashOn to be false on entry, so the first flashOnOff turns the torch on and the
     * second turns it off.
     */
    void blinkOnce() {
        flashOnOff();

        try {
            Thread.sleep(onTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 1", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
            // Returning here leaves the torch on and isFlashOn true, so the next blinkOnce turns
            // it off first.
            return;
        }
        flashOnOff();


        try {
            Thread.sleep(offTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e("Interrupt 2", e.toString());
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

    }

    private void flashOnOff() {
        if (isFlashOn) {
            // The changed params reach the camera only through setParameters.
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(params);
            isFlashOn = false;
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(params);
            isFlashOn = true;
        }
    }

    void runFlashLoop() {
        try {
            // Camera.open() throws if another app holds the camera; the catch below then shows a
            // toast and releases a camera that opened before a later step threw.
            mCamera = Camera.open();


            params = mCamera.getParameters();

            mCamera.startPreview();
            for (int i = 0; i < flashCount; i++) {
                Log.e("loop ", "at " + i);
                // The call-off preference is read before every blink for all types, not only
                // calls, so setting it also ends SMS, test and SOS blinking.
                if (!Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext()))
                    blinkOnce();
                else {
                    break;
                }
            }

            // On normal completion the preview is stopped and the camera released, so other apps
            // can open it.
            mCamera.stopPreview();
            mCamera.release();
            stopSelf();
        } catch (Exception e) {
            if (mCamera != null)
                mCamera.release();
            // The background task has no message loop, so the toast is shown from the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(CameraBlinkFlashServices.this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
                }
            });
            stopSelf();
        }
    }


    /**
     * Has no result and no UI callbacks; its only work is runFlashLoop on the background thread.
     */
    class FlashTask extends AsyncTask<Void, Void, Void> {

        protected Void runFlash(Void... args) {
            runFlashLoop();
            return null;
        }

        @Override
        protected Void doInBackground(Void... args) {
            return runFlash(args);
        }

    }
}
