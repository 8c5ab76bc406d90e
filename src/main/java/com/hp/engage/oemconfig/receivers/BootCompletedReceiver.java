/*
 * Handles two kinds of broadcast. On ACTION_BOOT_COMPLETED it initialises the application and
 * replays a configuration change that was flagged while the user was locked, by re-sending
 * OEM_RESTRICTIONS_CHANGED. Any other action starts the configuration service and posts one
 * notification for the first missing prerequisite.
 */
package com.hp.engage.oemconfig.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.hp.engage.oemconfig.MainApp;
import com.hp.engage.oemconfig.services.OEMConfigService;
import com.hp.engage.oemconfig.storage.ConfigChangedStateManager;
import com.hp.engage.oemconfig.utils.NotificationHelper;
import com.hp.engage.oemconfig.utils.PermissionUtils;

public class BootCompletedReceiver extends BroadcastReceiver {
    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Receive " + Uri.encode(intent.getAction()));
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            MainApp mainApp = (MainApp) context.getApplicationContext();
            mainApp.init();
            ConfigChangedStateManager stateManager = ConfigChangedStateManager.getInstance(context);
            // The flag is cleared before re-broadcasting, so the replay happens once per flagged
            // change.
            if (stateManager.get()) {
                stateManager.clear();
                context.sendBroadcast(new Intent(ManagedConfigurationsUpdateReceiver.OEM_RESTRICTIONS_CHANGED));
            }
        } else {
            OEMConfigService.start(context);
            // Checks run in order and stop at the first failure; runtime permissions and
            // write-settings share one notification.
            if (!PermissionUtils.hasSystemSignature(context)) {
                NotificationHelper.notifySystemSignatureMissed(context);
            } else if (!PermissionUtils.hasAllRuntimePermissions(context)) {
                NotificationHelper.notifyPermissionsMissed(context);
            } else if (!PermissionUtils.hasWriteSettingsPermission(context)) {
                NotificationHelper.notifyPermissionsMissed(context);
            }
        }
    }
}
