package com.hp.engage.oemconfig;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.hp.deviceadminsdk.HPDeviceAdminManager;
import com.hp.engage.oemconfig.utils.LogUtils;
import com.hp.hpuefimanager.HPUEFIManager;

/**
 * The application. Holds the device-admin and UEFI managers that OEMConfigManager acts through.
 */
public class MainApp extends Application {
    private static final String TAG = MainApp.class.getSimpleName();

    private HPDeviceAdminManager mDeviceAdminManager;
    private HPUEFIManager mHPUEFIManager;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    /**
     * Connects the device-admin manager, takes the UEFI manager and logs the device. Also called
     * by BootCompletedReceiver at BOOT_COMPLETED.
     */
    public void init() {
        Log.i(TAG, "init");
        mDeviceAdminManager = new HPDeviceAdminManager(this);
        mDeviceAdminManager.connect();
        mHPUEFIManager = HPUEFIManager.getInstance(this);
        LogUtils.dumpDeviceInfo(TAG, this);
    }

    public static HPDeviceAdminManager getDeviceAdminManager(Context context) {
        return ((MainApp) context.getApplicationContext()).mDeviceAdminManager;
    }

    /**
     * Returns null where the device has no UEFI manager.
     */
    public static HPUEFIManager getHPUEFIManager(Context context) {
        return ((MainApp) context.getApplicationContext()).mHPUEFIManager;
    }
}
