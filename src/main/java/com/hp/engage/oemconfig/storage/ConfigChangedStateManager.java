/*
 * Persists a single boolean flag that records a configuration change. It is kept in
 * device-protected storage, so it can be read and written before the user first unlocks the
 * device. One lazily created instance shares one preferences file and one editor.
 */
package com.hp.engage.oemconfig.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The manager to record the state of configuration.
 */
public class ConfigChangedStateManager {
    private static ConfigChangedStateManager INSTANCE;

    private static String PREFERENCES_NAME = "state";
    private static String KEY = "state";

    private final SharedPreferences mPrefs;
    private final SharedPreferences.Editor mPrefsEditor;

    public static ConfigChangedStateManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ConfigChangedStateManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ConfigChangedStateManager(context);
                }
            }
        }
        return INSTANCE;
    }

    private ConfigChangedStateManager(Context context) {
        mPrefs = context.createDeviceProtectedStorageContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();
    }

    public void set() {
        // apply writes to disk in the background, but get sees true at once because the in-memory
        // copy is updated first.
        mPrefsEditor.putBoolean(KEY, true).apply();
    }

    public boolean get() {
        return mPrefs.getBoolean(KEY, false);
    }

    public boolean clear() {
        // commit blocks and returns whether the write succeeded, and get returns false afterwards.
        return mPrefsEditor.clear().commit();
    }
}
