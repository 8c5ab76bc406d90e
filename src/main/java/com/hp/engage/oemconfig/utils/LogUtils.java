/*
 * Writes a debug snapshot under the caller's log tag: the current user, whether it is the system
 * user or a managed profile, the active owner admin, and whether the device is organization-owned
 * with a managed profile.
 */
package com.hp.engage.oemconfig.utils;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.util.Log;

public class LogUtils {
    public static void dumpDeviceInfo(String TAG, Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Log.d(TAG, "Current user: " + UserUtils.getUserName(context));
        Log.d(TAG, "  primary user: " + UserUtils.isPrimaryUser(context));
        Log.d(TAG, "  managed profile: " + UserUtils.isManagedProfile(context));
        Log.d(TAG, "current owner: " + DmUtils.getDeviceOrProfileOwner(context));
        Log.d(TAG, "  organization owned device: "+ dpm.isOrganizationOwnedDeviceWithManagedProfile());
    }
}
