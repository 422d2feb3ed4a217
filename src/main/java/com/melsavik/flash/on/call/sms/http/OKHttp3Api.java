/*
 * Sends GET and POST requests through the application's shared OkHttpClient and hands the outcome
 * to a ResponseApi listener on the activity's UI thread. A call method checks connectivity, may
 * show a modal progress dialog, and enqueues the call with this object as its callback. onResponse
 * or onFailure then closes the dialog, clears the stored call and reports either the body text or
 * a fixed failure message. The object holds one call and one dialog at a time, and setProgressShow
 * must be called before a request for the dialog to appear.
 */
package com.melsavik.flash.on.call.sms.http;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Window;

import com.melsavik.flash.on.call.sms.GlobalApp;
import com.melsavik.flash.on.call.sms.customevent.ResponseApi;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OKHttp3Api implements Callback {


    Activity activity;
    OkHttpClient okHttpClient;
    private Call call;
    GlobalApp globalApp;
    /**
     * False until setProgressShow(true) is called; it is read both when a request starts and when
     * its result arrives.
     */
    private boolean isProgressShow;
    private ResponseApi onResponseListener;
    private ProgressDialog progressDialog;

    public OKHttp3Api(Activity activity, ResponseApi onResponseListener) {
        this.activity = activity;
        this.onResponseListener = onResponseListener;
        globalApp = (GlobalApp) activity.getApplicationContext();
    }

    private void clearCall() {
        if (call != null)
            call = null;
    }

    /**
     * OkHttp runs the Callback methods on its own worker threads, so the listener is called
     * through runOnUiThread; a null listener makes this a no-op.
     */
    private void sendFailure(final String message) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if (onResponseListener != null)
                    onResponseListener.onFailed(message);
            }
        };
        activity.runOnUiThread(myRunnable);
    }

    /**
     * Hands the body text to the listener's onResponse on the UI thread, in the same way as
     * sendFailure.
     */
    private void sendSuccess(final String message) {
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                onResponseListener.onResponse(message);
            }
        };
        activity.runOnUiThread(myRunnable);
    }

    public void callGetRequest(String url, String progressMessage) {
        // With no Wi-Fi or mobile network nothing is sent, and onNetworkNotAvailable is called at
        // once on the caller's thread.
        if (isWifiConnected()) {
            if (isProgressShow())
                showProgressDialogWithTitle(progressMessage, activity);

            okHttpClient = globalApp.getOkHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = builder.build();
            // The call is kept so cancelCall can cancel it; a second request replaces it, and the
            // first is then no longer reachable through this object.
            call = okHttpClient.newCall(request);
            call.enqueue(this);

        } else {
            if (onResponseListener != null)
                onResponseListener.onNetworkNotAvailable();
        }
    }

    public void callPostRequest(String url, String progressMessage, String jsonData) {
        // The request body carries this media type as its Content-Type, whatever text jsonData
        // holds.
        MediaType MEDIA_TYPE_MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");

        RequestBody body = null;

        if (isWifiConnected()) {
            if (isProgressShow())
                showProgressDialogWithTitle(progressMessage, activity);

            okHttpClient = globalApp.getOkHttpClient();

            Request.Builder builder = new Request.Builder();
            builder.url(url);
            body = RequestBody.create(MEDIA_TYPE_MARKDOWN, jsonData);
            builder.post(body);
            Request request = builder.build();
            call = okHttpClient.newCall(request);
            call.enqueue(this);

        } else {
            if (onResponseListener != null)
                onResponseListener.onNetworkNotAvailable();
        }
    }

    /**
     * Cancels the pending call and closes the dialog. OkHttp reports a canceled call through
     * onFailure, which tells the listener nothing.
     */
    public void cancelCall() {
        if (call != null) {
            if (!call.isCanceled())
                call.cancel();
            call = null;
        }
        cancelProgressDialog();
    }

    public void cancelProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isProgressShow() {
        return isProgressShow;
    }

    // True when the active network is Wi-Fi or mobile data
    public boolean isWifiConnected() {
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // disconnected; an active network of any other type, such as Ethernet, also gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        // A call ended by cancelCall is no failure to report; cancelCall already closed the dialog.
        if (call.isCanceled()) {
            return;
        }
        // The dialog is closed only while progress showing is on, so switching setProgressShow off
        // while a dialog is open leaves that dialog open.
        if (isProgressShow()) {
            cancelProgressDialog();
        }
        clearCall();
        Log.e("Exception type", e.toString());
        // Timeouts get their own message; every other IOException, such as an unknown host, is
        // reported as no internet.
        if (e instanceof SocketTimeoutException) {
            sendFailure("Socket Timeout Exception");
        } else {
            sendFailure("Internet is not available");
        }
    }

    @Override
    public void onResponse(okhttp3.Call call, Response response) {
        try {


            if (isProgressShow()) {
                cancelProgressDialog();
            }
            clearCall();
            // Only status 200 counts as success; another 2xx code such as 204, which isSuccessful
            // accepts, is reported as a server failure.
            if (response.code() == 200) {
                if (response.isSuccessful()) {

                    // string() reads the whole body into memory, and the body can be read only
                    // once.
                    String responseString = response.body().string();
                    response.body().close();
                    sendSuccess(responseString);
                } else {
                    sendFailure("Server is not Responding");
                }
            } else {
                sendFailure("Server is not Responding");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            sendFailure("Server is not Responding");
        } finally {
            response.close();
        }
    }

    public void setProgressShow(boolean progressShow) {
        isProgressShow = progressShow;
    }

    /**
     * A dialog already held is kept, so a second request does not change its message;
     * setCancelable(false) stops the user from closing it with back.
     */
    public void showProgressDialogWithTitle(String message, Context context) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
            progressDialog.setMessage(message);
            progressDialog.show();
        }


    }

}
