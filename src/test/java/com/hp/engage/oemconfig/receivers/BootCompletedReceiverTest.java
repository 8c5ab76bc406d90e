/*
 * Sends the locked-boot broadcast and checks what follows: the OEMConfigService start, its
 * foreground notification, and which warning is posted. With nothing granted, the signature
 * warning appears. With SET_TIME_ZONE granted but write-settings denied, only the permissions
 * warning appears. Once write-settings is also allowed, a boot posts no notification at all.
 */
package com.hp.engage.oemconfig.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.hp.engage.oemconfig.TestHost;
import com.hp.engage.oemconfig.services.OEMConfigService;
import com.hp.engage.oemconfig.utils.NotificationHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The locked boot, as the manifest routes it to BootCompletedReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
    @Rule
    public final TestHost mHost = new TestHost();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotificationManager = mApp.getSystemService(NotificationManager.class);

    private void boot(String action) {
        mApp.sendBroadcast(new Intent(action));
        // Idling the looper delivers the broadcast to the receiver before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification warning(int id) {
        return shadowOf(mNotificationManager).getNotification(id);
    }

    @Test
    public void lockedBootStartsTheServiceInTheForeground() {
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);

        // Robolectric only records the start request, so the service is built from that intent and
        // run by hand.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(OEMConfigService.class.getName(), started.getComponent().getClassName());
        ServiceController<OEMConfigService> service = Robolectric.buildService(OEMConfigService.class, started)
                .create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Nothing is granted in this test, so the signature warning is the one posted.
        assertNotNull(warning(NotificationHelper.NOTIFICATION_ID_SIGNATURE_MISSED));
        service.destroy();
    }

    @Test
    public void onlyTheFirstMissingRequirementIsWarnedOf() throws Exception {
        // Granting this permission is enough to remove the signature warning, leaving
        // write-settings as the only requirement still missing.
        shadowOf(mApp).grantPermissions(Manifest.permission.SET_TIME_ZONE);
        shadowOf(mApp.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), mApp.getPackageName(), AppOpsManager.MODE_ERRORED);
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        assertNull(warning(NotificationHelper.NOTIFICATION_ID_SIGNATURE_MISSED));
        // The warning stays after a tap, and opens the results again on the next one.
        TestHost.tapTwice(mApp, warning(NotificationHelper.NOTIFICATION_ID_PERMISSIONS_MISSED).contentIntent);

        // Clearing everything first means the count after the next boot reflects only that boot.
        mNotificationManager.cancelAll();
        shadowOf(mApp.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), mApp.getPackageName(), AppOpsManager.MODE_ALLOWED);
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        // With both requirements met, the boot posts nothing.
        assertEquals(0, shadowOf(mNotificationManager).size());
    }
}
