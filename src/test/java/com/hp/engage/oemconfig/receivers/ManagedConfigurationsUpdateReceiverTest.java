/*
 * Keeps an OEMConfigService created for each test, so its registered receiver gets the broadcasts.
 * A change while the user is unlocked clears stored results after a delay, posts the "received"
 * notification and enqueues one ConfigureDeviceWorker. The fallback UpdateWorker enqueued for each
 * broadcast ends cancelled. A change while locked only sets the ConfigChangedStateManager flag,
 * and BOOT_COMPLETED replays it once.
 */
package com.hp.engage.oemconfig.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.UserManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.hp.engage.oemconfig.R;
import com.hp.engage.oemconfig.TestHost;
import com.hp.engage.oemconfig.services.OEMConfigService;
import com.hp.engage.oemconfig.storage.ConfigChangedStateManager;
import com.hp.engage.oemconfig.storage.ResultManager;
import com.hp.engage.oemconfig.utils.NotificationHelper;
import com.hp.engage.oemconfig.worker.ConfigureDeviceWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** A configuration arrives at the running service's receiver. */
@RunWith(RobolectricTestRunner.class)
public class ManagedConfigurationsUpdateReceiverTest {
    @Rule
    public final TestHost mHost = new TestHost();
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Created in setUp and destroyed in tearDown, so its receiver is registered for each test and
     * removed after it.
     */
    private ServiceController<OEMConfigService> mService;

    @Before
    public void setUp() {
        mService = Robolectric.buildService(OEMConfigService.class).create();
    }

    @After
    public void tearDown() {
        mService.destroy();
    }

    private void send(String action) {
        mApp.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private List<WorkInfo.State> states(Class<?> worker) throws Exception {
        return WorkManager.getInstance(mApp).getWorkInfosByTag(worker.getName()).get().stream()
                .map(WorkInfo::getState).collect(Collectors.toList());
    }

    private String updateNotificationTitle() {
        Notification notification = shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFICATION_ID_UPDATE);
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void configurationWhileUnlockedClearsNotifiesAndSchedulesOnce() throws Exception {
        // A saved 0 makes the later clearing visible as -1, the value read for a key with no
        // result.
        ResultManager.getInstance(mApp).setResult("volume.music", 0);
        ResultManager.getInstance(mApp).save();

        send(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        waitFor(2);
        // The second broadcast arrives 2 seconds after the first, before the delayed handling has
        // run.
        send(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        // Right after the broadcasts the old result is still there, so clearing waits for the
        // delay.
        assertEquals(0, ResultManager.getInstance(mApp).getResult("volume.music"));
        waitFor(4);

        // 4 more seconds, 6 in all, let the handling run: results cleared and the notification
        // posted.
        assertEquals(-1, ResultManager.getInstance(mApp).getResult("volume.music"));
        assertEquals(mApp.getString(R.string.notification_new_configuration_received_title), updateNotificationTitle());
        List<WorkInfo.State> configure = states(ConfigureDeviceWorker.class);
        // Two broadcasts lead to exactly one enqueued ConfigureDeviceWorker.
        assertEquals(1, configure.stream().filter(s -> s == WorkInfo.State.ENQUEUED).count());
        // One UpdateWorker per broadcast, both cancelled once the looper path has done the work.
        assertEquals(List.of(WorkInfo.State.CANCELLED, WorkInfo.State.CANCELLED),
                states(ManagedConfigurationsUpdateReceiver.UpdateWorker.class));
    }

    @Test
    public void fallbackWorkerNotifiesAndSchedules() throws Exception {
        send(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        WorkInfo fallback = WorkManager.getInstance(mApp)
                .getWorkInfosByTag(ManagedConfigurationsUpdateReceiver.UpdateWorker.class.getName()).get().get(0);

        // The looper is never idled past the delay, so the fallback worker alone must post the
        // notification and schedule the configuration.
        WorkManagerTestInitHelper.getTestDriver(mApp).setInitialDelayMet(fallback.getId());

        assertEquals(mApp.getString(R.string.notification_new_configuration_received_title), updateNotificationTitle());
        assertEquals(List.of(WorkInfo.State.ENQUEUED), states(ConfigureDeviceWorker.class));
    }

    @Test
    public void configurationWhileLockedIsReplayedOnceAtBoot() throws Exception {
        UserManager userManager = mApp.getSystemService(UserManager.class);
        // Locked user: the broadcast should be remembered, not handled.
        shadowOf(userManager).setUserUnlocked(false);
        send(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
        assertTrue(ConfigChangedStateManager.getInstance(mApp).get());
        // No fallback worker is enqueued while locked; the only record is the flag.
        assertTrue(states(ManagedConfigurationsUpdateReceiver.UpdateWorker.class).isEmpty());

        shadowOf(userManager).setUserUnlocked(true);
        // Two boots, but the flag is cleared by the first, so the change is handled once: one
        // UpdateWorker and one ConfigureDeviceWorker.
        send(Intent.ACTION_BOOT_COMPLETED);
        send(Intent.ACTION_BOOT_COMPLETED);
        waitFor(4);

        assertFalse(ConfigChangedStateManager.getInstance(mApp).get());
        assertEquals(List.of(WorkInfo.State.CANCELLED), states(ManagedConfigurationsUpdateReceiver.UpdateWorker.class));
        assertEquals(List.of(WorkInfo.State.ENQUEUED), states(ConfigureDeviceWorker.class));
    }
}
