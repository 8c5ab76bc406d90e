/*
 * Reacts to a configuration-change broadcast. While the user is locked, it only sets a persisted
 * flag, which the boot receiver later consumes. Otherwise it enqueues an UpdateWorker delayed 45 s
 * and keeps the broadcast alive with goAsync. After 4 s on the main thread it clears stored
 * results, notifies, schedules the configure worker and cancels the queued worker. If that handler
 * path never runs, the worker performs the update later instead.
 */
package com.hp.engage.oemconfig.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.hp.engage.oemconfig.storage.ConfigChangedStateManager;
import com.hp.engage.oemconfig.storage.ResultManager;
import com.hp.engage.oemconfig.utils.NotificationHelper;
import com.hp.engage.oemconfig.utils.UserUtils;
import com.hp.engage.oemconfig.worker.ConfigureDeviceWorker;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class ManagedConfigurationsUpdateReceiver extends BroadcastReceiver {
    private static final String TAG = ManagedConfigurationsUpdateReceiver.class.getSimpleName();

    public static final String OEM_RESTRICTIONS_CHANGED = "com.hp.engage.oemconfig.OEMCONFIG_RESTRICTIONS_CHANGED";

    private static void managedConfigurationsUpdated(Context context) {
        NotificationHelper.notifyConfigurationsReceived(context);
        ConfigureDeviceWorker.scheduleConfigWorker(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Receive " + Uri.encode(intent.getAction()));
        // Work depending on unlocked user storage is deferred by recording a flag only.
        if (!UserUtils.isUserUnlocked(context)) {
            ConfigChangedStateManager.getInstance(context).set();
        } else {
            // The 45 s delay leaves room for the 4 s handler path to cancel this request first.
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                    .setInitialDelay(Duration.ofSeconds(45L)).build();
            WorkManager.getInstance(context).enqueue(request);
            // goAsync keeps the broadcast pending until finish() is called in the delayed
            // runnable.
            final PendingResult result = goAsync();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    ResultManager.getInstance(context).clear();
                    Log.i(TAG, "Update managed configurations update in UpdateWorker");
                    managedConfigurationsUpdated(context);
                    // Cancelling after the update prevents the worker from repeating it.
                    WorkManager.getInstance(context).cancelWorkById(request.getId());
                    result.finish();
                }
            }, TimeUnit.SECONDS.toMillis(4));
        }
    }

    public static class UpdateWorker extends Worker {
        public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            Log.i(TAG, "Update managed configurations update in UpdateWorker");
            // Unlike the handler path, this path does not clear the ResultManager before updating.
            managedConfigurationsUpdated(getApplicationContext());
            return Result.success();
        }
    }
}
