/*
 * Holds integer result codes keyed by caller-chosen tags in the "results" preferences file,
 * through one lazily created instance. setResult only stages values in the shared editor, and save
 * must follow before getResult sees them or they are persisted.
 */
package com.hp.engage.oemconfig.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores result codes by tag.
 */
public class ResultManager {
    private static ResultManager INSTANCE;

    private final SharedPreferences mPrefs;
    private final SharedPreferences.Editor mPrefsEditor;

    public static ResultManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ResultManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ResultManager(context);
                }
            }
        }
        return INSTANCE;
    }

    private ResultManager(Context context) {
        mPrefs = context.getSharedPreferences("results", Context.MODE_PRIVATE);
        mPrefsEditor = mPrefs.edit();
    }

    public void setResult(String tag, int result) {
        mPrefsEditor.putInt(tag, result);
    }

    public void save() {
        mPrefsEditor.apply();
    }

    public int getResult(String tag) {
        // Returns -1 for a tag that was never saved.
        return mPrefs.getInt(tag, -1);
    }

    public boolean clear() {
        // Commits synchronously and returns whether the write succeeded.
        return mPrefsEditor.clear().commit();
    }
}
