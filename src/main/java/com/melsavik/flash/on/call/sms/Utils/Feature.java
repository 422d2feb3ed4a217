package com.melsavik.flash.on.call.sms.Utils;

/**
 * The reason a flash service is started; its name travels as the feature_type extra.
 */
public enum Feature {
    SMS, CALL, NOTIFICATION, TEST, TEST_SMS, SOS
}
