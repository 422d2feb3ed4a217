package com.melsavik.flash.on.call.sms.customevent;

/**
 * Receives the outcome of an OKHttp3Api request on the UI thread.
 */
public interface ResponseApi {
    void onResponse(String response);

    void onFailed(String message);

    void onNetworkNotAvailable();
}
