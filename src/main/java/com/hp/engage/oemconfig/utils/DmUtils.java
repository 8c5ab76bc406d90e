/*
 * Finds the admin component that owns the device or the profile among the active device admins,
 * and prefers a device owner over a profile owner.
 */
package com.hp.engage.oemconfig.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class DmUtils {
    public static ComponentName getDeviceOrProfileOwner(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // May be null when no admin is active, and the method then returns null.
        List<ComponentName> admins = dpm.getActiveAdmins();

        ComponentName owner = null;
        if (admins != null) {
            // Prefer the device owner
            for (ComponentName admin : admins) {

                if (dpm.isDeviceOwnerApp(admin.getPackageName())) {
                    owner = admin;
                    break;
                }
            }

            // Example: with only a profile-owner admin active, the first loop finds nothing and
            // this loop returns that admin. With neither kind of owner, the result stays null.
            if (owner == null) {
                // Fall back to the profile owner
                for (ComponentName admin : admins) {

                    if (dpm.isProfileOwnerApp(admin.getPackageName())) {
                        owner = admin;
                        break;
                    }
                }
            }
        }
        return owner;
    }
}
