/*
 * Stand-in for the device vendor's privileged device-admin service SDK, which no registry
 * serves. It hands application restrictions to the platform's DevicePolicyManager through the
 * device or profile owner, and can act only once connected and while such an owner is active.
 * Each call adds its entries to what the package already has.
 */
package com.hp.deviceadminsdk;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

public class HPDeviceAdminManager {
    private final DevicePolicyManager mDpm;
    private boolean mConnected;

    public HPDeviceAdminManager(Context context) {
        mDpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public void connect() {
        mConnected = true;
    }

    public boolean isReady() {
        return mConnected && getOwner() != null;
    }

    /**
     * Adds the bundle's entries to the application restrictions of packageName, as the device or
     * profile owner.
     */
    public void setApplicationRestrictions(String packageName, Bundle restrictions) {
        ComponentName owner = getOwner();
        if (!mConnected || owner == null) {
            throw new IllegalStateException("Device admin service is not ready");
        }
        Bundle merged = mDpm.getApplicationRestrictions(owner, packageName);
        merged.putAll(restrictions);
        mDpm.setApplicationRestrictions(owner, packageName, merged);
    }

    private ComponentName getOwner() {
        List<ComponentName> admins = mDpm.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (mDpm.isDeviceOwnerApp(admin.getPackageName()) || mDpm.isProfileOwnerApp(admin.getPackageName())) {
                    return admin;
                }
            }
        }
        return null;
    }
}
