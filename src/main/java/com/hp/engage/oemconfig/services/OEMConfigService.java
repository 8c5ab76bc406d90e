/*
 * Keeps a ManagedConfigurationsUpdateReceiver registered for restriction-change broadcasts for as
 * long as the service lives, and runs it as a foreground service with an ongoing notification.
 * Callers use the static start and stop helpers. Both go through startForegroundService, and stop
 * asks the service to end itself with an action intent. The static RUNNING flag is raised in
 * onCreate and lowered in onDestroy, and start reads it to skip repeat start requests.
 */
package com.hp.engage.oemconfig.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.hp.engage.oemconfig.receivers.ManagedConfigurationsUpdateReceiver;
import com.hp.engage.oemconfig.utils.NotificationHelper;
import com.hp.engage.oemconfig.utils.UserUtils;

public class OEMConfigService extends Service {
    private static final String TAG = OEMConfigService.class.getSimpleName();
    /**
     * Process-wide state that starts as false in each new process, so it only describes the
     * service in the current process.
     */
    private static boolean RUNNING = false;

    private final ManagedConfigurationsUpdateReceiver mReceiver = new ManagedConfigurationsUpdateReceiver();

    private static final String ACTION_STOP_SERVICE = "com.hp.deepwatch.action.STOP_SERVICE";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isRunning(Context context) {
        return RUNNING;
    }

    public static void start(Context context) {
        if (!isRunning(context)) {
            context.startForegroundService(new Intent(context, OEMConfigService.class));
        }
    }

    /**
     * If the service is not running, this still creates it. onCreate posts the foreground
     * notification and registers the receiver before onStartCommand sees the stop action and tears
     * it down.
     */
    public static void stop(Context context) {
        Intent intent = new Intent(context, OEMConfigService.class);
        intent.setAction(ACTION_STOP_SERVICE);
        context.startForegroundService(intent);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate for user " + UserUtils.getUserName(this));
        super.onCreate();
        // Raised before the receiver is registered, so start treats the service as running from
        // this point on.
        RUNNING = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationHelper.notifyForeGroundService(this);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        intentFilter.addAction("com.hp.engage.oemconfig.OEMCONFIG_RESTRICTIONS_CHANGED");

        // Paired with unregisterReceiver in onDestroy, which removes this registration when the
        // service ends.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts the service
        Log.d(TAG, "onStartCommand: " + (intent != null ? intent.getAction() : null));
        if (intent != null && ACTION_STOP_SERVICE.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        // Any other start request, including a system restart with a null intent, keeps the
        // service running with the base Service result.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();

        unregisterReceiver(mReceiver);
        RUNNING = false;
    }
}
