/*
 * Stand-in for the device vendor's UEFI firmware manager, which no registry serves. The
 * firmware's admin password and disabled USB ports are kept in device-protected storage, so they
 * last like firmware settings do.
 */
package com.hp.hpuefimanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public class HPUEFIManager {
    private static final int SUCCESS = 0;
    private static final int ERROR_WRONG_PASSWORD = 1;

    private static final String KEY_ADMIN_PASSWORD = "admin_password";
    private static final String KEY_DISABLED_USB_PORTS = "disabled_usb_ports";

    private final SharedPreferences mFirmware;

    private HPUEFIManager(Context context) {
        mFirmware = context.createDeviceProtectedStorageContext().getSharedPreferences("uefi", Context.MODE_PRIVATE);
    }

    /**
     * Returns the device's UEFI manager. The vendor's returns null where the device has none;
     * this stand-in always has one.
     */
    public static HPUEFIManager getInstance(Context context) {
        return new HPUEFIManager(context);
    }

    /**
     * @param oldPassword the password in effect; empty or null where none is set
     * @param newPassword the password to set; "/" removes it
     */
    public int setAdminPassword(String oldPassword, String newPassword) {
        if (!isAdminPassword(oldPassword)) {
            return ERROR_WRONG_PASSWORD;
        }
        String password = "/".equals(newPassword) ? "" : newPassword;
        mFirmware.edit().putString(KEY_ADMIN_PASSWORD, password).commit();
        return SUCCESS;
    }

    /**
     * Disables the given USB ports and enables all others; null enables all.
     */
    public int disableUsbPorts(String adminPassword, String[] usbPorts) {
        if (!isAdminPassword(adminPassword)) {
            return ERROR_WRONG_PASSWORD;
        }
        HashSet<String> ports = new HashSet<>();
        if (usbPorts != null) {
            ports.addAll(Arrays.asList(usbPorts));
        }
        mFirmware.edit().putStringSet(KEY_DISABLED_USB_PORTS, ports).commit();
        return SUCCESS;
    }

    private boolean isAdminPassword(String password) {
        return TextUtils.equals(mFirmware.getString(KEY_ADMIN_PASSWORD, ""), password == null ? "" : password);
    }
}
