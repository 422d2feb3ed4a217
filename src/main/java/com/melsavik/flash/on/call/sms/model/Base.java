package com.melsavik.flash.on.call.sms.model;

/**
 * Common parent of the app's list models.
 */
public class Base {
}
