/*
 * Stand-in for the vendor's wrapper of the platform's hidden lock-screen settings, which no
 * registry serves. It keeps the lock screen's visible-password flag in Settings.Secure.
 */
package com.hp.oemconfiglibs;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

public class LockPatternUtilsWrapper {
    private static final String LOCK_SCREEN_VISIBLE_PASSWORD = "lock_screen_visible_password";

    private final ContentResolver mResolver;

    public LockPatternUtilsWrapper(Context context) {
        mResolver = context.getContentResolver();
    }

    public void setVisiblePasswordEnabled(boolean enabled) {
        Settings.Secure.putInt(mResolver, LOCK_SCREEN_VISIBLE_PASSWORD, enabled ? 1 : 0);
    }
}
