/*
 * An empty fragment with only the public no-argument constructor that Android uses to recreate
 * fragments.
 */
package com.melsavik.flash.on.call.sms.activities;

import android.support.v4.app.Fragment;

public class NewRelease extends Fragment {
    public NewRelease() {}

}
