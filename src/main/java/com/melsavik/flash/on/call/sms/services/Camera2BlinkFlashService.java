/*
 * Blinks the camera torch a set number of times for a call, SMS, notification or test, using the
 * camera2 torch API. onStartCommand registers a call receiver, reads the feature type from the
 * intent extras and loads the count and on/off times for that type. startBlinkThread then blinks
 * on a background thread, which stops the service when done or on error. onDestroy interrupts the
 * thread in call mode and unregisters the receiver. The thread reads the fields that
 * onStartCommand sets, so they must be set before startBlinkThread runs.
 */
package com.melsavik.flash.on.call.sms.services;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import com.melsavik.flash.on.call.sms.R;
import com.melsavik.flash.on.call.sms.Utils.AppDefaultValues;
import com.melsavik.flash.on.call.sms.Utils.Feature;
import com.melsavik.flash.on.call.sms.Utils.Shared;
import com.melsavik.flash.on.call.sms.broadcast.CallReceiverBroadcast;

public class Camera2BlinkFlashService extends Service {
	/**
	 * Volatile so the blink thread sees changes made on the main thread; only CALL sets it true
	 * and only TEST_SMS sets it false, so SMS, NOTIFICATION and TEST keep the value from an
	 * earlier start.
	 */
	volatile boolean isCallMode;
	/**
	 * Volatile because the main thread replaces or clears it while the running thread compares
	 * itself with it to learn whether it is still current.
	 */
	volatile Thread blinkThread;
	int onTime;
	int offTime;
	CallReceiverBroadcast callReceiver;
	private int flashCount;
	private int flashSleep;
	private SharedPreferences sharedPreferences;


	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("On Destroy", "Destroy");

		// Only a call-mode thread is interrupted and cleared; in other modes the thread runs out
		// its count after the service is destroyed.
		if (blinkThread != null)
			if (isCallMode) {

				blinkThread.interrupt();
				blinkThread = null;

			}

		// Both catches are empty, so a receiver that was never registered or is already removed
		// does not stop onDestroy.
		try {
			callReceiver.unregister(getApplicationContext());
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The on and off times default to 200 ms each, so one default blink lasts about 400 ms.
		sharedPreferences = getApplicationContext().getSharedPreferences("FlashOnCall", MODE_PRIVATE);
		try {
			callReceiver = new CallReceiverBroadcast();
			IntentFilter callFilter = new IntentFilter("android.intent.action.CALL");
			callReceiver.register(getApplicationContext(), callFilter);
		} catch (IllegalArgumentException e) {
		} catch (Exception e) {
		}

		try {


			// A null intent after a sticky restart, a missing extra, or an unknown name throws
			// here; the catch then skips blinking and stops the service.
			String type = intent.getExtras().getString(getString(R.string.feature_type));

			// SMS and NOTIFICATION read the SMS time keys, while CALL and TEST read the call keys.
			// A type with no case here, such as SOS, keeps earlier values; on a fresh instance
			// flashCount is 0, so the thread stops the service at once.
			switch (Feature.valueOf(type)) {
				case SMS:
					flashCount = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_per_sms_key), AppDefaultValues.getInstance().FLASH_SMS_COUNT, getApplicationContext());
					flashSleep = Shared.getInstance().getIntValueFromPreference(getString(R.string.flash_blink_speed_key), AppDefaultValues.getInstance().FLASH_SLEEP, getApplicationContext());
					offTime = sharedPreferences.getInt("mypref_off_time_sms", 200);
					onTime = sharedPreferences.getInt("mypref_on_time_sms", 200);
					break;
				case CALL:
					isCallMode = true;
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
					break;
				case TEST_SMS:
					flashCount = AppDefaultValues.getInstance().FLASH_TEST_COUNT;
					flashSleep = AppDefaultValues.getInstance().FLASH_SLEEP;
					offTime = sharedPreferences.getInt("mypref_off_time_sms", 200);
					onTime = sharedPreferences.getInt("mypref_on_time_sms", 200);
					isCallMode = false;
					break;
			}

			startBlinkThread();
		} catch (Exception e) {
			e.printStackTrace();
			stopSelf();
		}


		// START_STICKY lets the system restart the service with a null intent, which the catch
		// above turns into stopSelf.
		return START_STICKY;
	}

	/**
	 * Each start interrupts the running thread and overwrites blinkThread with a new one. A thread
	 * that is no longer blinkThread, or finds null there after onDestroy, leaves without stopSelf.
	 */
	void startBlinkThread() {
		if (blinkThread != null)
			blinkThread.interrupt();
		blinkThread = new Thread() {

			@Override
			public void run() {
				super.run();


				try {
					// With flashCount 5 and 200 ms on and off, the loop lasts about 2 seconds
					// before stopSelf.
					for (int i = 0; i < flashCount; i++) {
						Log.e("loop ", "at " + i);
						if (blinkThread != this)
							return;
						if (isCallMode) {
							// A call blink stops once the thread is interrupted or the call-off flag is set
							if (blinkThread != null && !blinkThread.isInterrupted() && !Shared.getInstance().getBooleanValueFromPreference(getString(R.string.pref_call_off_key), false, getApplicationContext()))
								startBlinkingFlash();
							else {
								break;
							}
						} else {
							startBlinkingFlash();
						}
					}

					stopSelf();
				} catch (Exception e) {
					// This thread has no message loop, so the toast is shown from the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Camera2BlinkFlashService.this, "Camera is used by another app flash will not Blink", Toast.LENGTH_SHORT).show();
						}
					});
					stopSelf();
				}


			}
		};

		blinkThread.start();

	}


	private void startBlinkingFlash() {
		CameraManager cm = (CameraManager) getSystemService(CAMERA_SERVICE);
		try {
			// Uses the first camera id; a device with no camera throws on the index, and that is
			// caught below and thrown on.
			String cameraZeroId = cm.getCameraIdList()[0];
			cm.setTorchMode(cameraZeroId, true);

			try {
				Thread.sleep(onTime);
			} catch (InterruptedException e) {
				cm.setTorchMode(cameraZeroId, false);
				Log.e("Interrupt 1", e.toString());
				Thread.currentThread().interrupt();
				e.printStackTrace();
				return;
			}

			cm.setTorchMode(cameraZeroId, false);


			try {
				Thread.sleep(offTime);
			} catch (InterruptedException e) {
				cm.setTorchMode(cameraZeroId, false);
				Log.e("Interrupt 2", e.toString());
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e("Exception", ex.toString());
			// The blink thread's catch tells the user and stops the service.
			throw new RuntimeException(ex);
		}
	}

}
