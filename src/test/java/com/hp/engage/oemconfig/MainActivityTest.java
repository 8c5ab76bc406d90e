/*
 * Drives MainActivity through the same launch intent the notifications use. One test pushes a
 * configuration into RestrictionsManager, lets the running OEMConfigService's receiver handle the
 * change broadcast, and runs the delayed ConfigureDeviceWorker. It then opens each row's dialog.
 * The other test denies write-settings through AppOpsManager, refuses the prompt once, accepts it
 * on a second launch, and returns from the settings screen.
 */
package com.hp.engage.oemconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hp.engage.oemconfig.managers.OEMConfigManager;
import com.hp.engage.oemconfig.services.OEMConfigService;
import com.hp.engage.oemconfig.utils.NotificationHelper;
import com.hp.engage.oemconfig.worker.ConfigureDeviceWorker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The results screen, opened as the notifications open it, and its permission requests. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Resets the singletons and WorkManager for each test, so results from one test never show up
     * in another.
     */
    @Rule
    public final TestHost mHost = new TestHost();
    private final Application mApp = RuntimeEnvironment.getApplication();

    private MainActivity launch() {
        Intent intent = MainActivity.getLaunchIntent(mApp, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private void setWriteSettingsMode(int mode) {
        shadowOf(mApp.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), mApp.getPackageName(), mode);
    }

    /**
     * Clicks the row whose text starts with the key and a colon, then idles the looper so the
     * dialog appears. Dismissing it lets the next call's getLatestDialog return a new dialog.
     */
    private String choose(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((String) list.getItemAtPosition(i)).startsWith(key + ":")) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        return message;
    }

    /** The README's start: a configuration is pushed and applied, then the launcher shows it. */
    @Test
    public void listsEachKeyWithItsResult() throws Exception {
        Bundle configuration = new Bundle();
        configuration.putInt(OEMConfigManager.KEY_VOLUME_MUSIC, 5);
        configuration.putInt(OEMConfigManager.KEY_DISPLAY_DENSITY, 0);
        shadowOf(mApp.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(configuration);
        // The service must exist before the broadcast, because only its registered receiver
        // handles the change.
        ServiceController<OEMConfigService> service = Robolectric.buildService(OEMConfigService.class).create();
        mApp.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        // Advances the main looper 4 seconds so the receiver's delayed handling has enqueued the
        // worker before the next line looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // The worker is enqueued with an initial delay, so without this line no result would be
        // recorded.
        TestHost.runDelayedWork(mApp, ConfigureDeviceWorker.class);

        ListView list = launch().findViewById(R.id.results);

        // 15 is the length of RESULT_KEYS; one row per key, whatever was pushed.
        assertEquals(15, list.getCount());
        // Volume 5 is applied, density 0 is rejected, and a timezone that was never pushed has no
        // stored result and reads as unknown.
        assertEquals(mApp.getString(R.string.result_success), choose(list, OEMConfigManager.KEY_VOLUME_MUSIC));
        assertEquals(mApp.getString(R.string.result_failed), choose(list, OEMConfigManager.KEY_DISPLAY_DENSITY));
        assertEquals(mApp.getString(R.string.result_unknown), choose(list, OEMConfigManager.KEY_SYSTEM_TIMEZONE));
        // Destroying the service unregisters its receiver before TestHost resets the running flag.
        service.destroy();
    }

    @Test
    public void asksForWriteSettings() {
        // MODE_ERRORED denies the write-settings app op, so onCreate reaches the write-settings
        // prompt.
        setWriteSettingsMode(AppOpsManager.MODE_ERRORED);
        // The notification is posted first so the last assertion can show the activity cancelled
        // it.
        NotificationHelper.notifyPermissionsMissed(mApp);

        MainActivity activity = launch();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.prompt_no_modifying_system_settings_permissions),
                ShadowToast.getTextOfLatestToast());

        // The permission is still denied, so a fresh launch shows the prompt again.
        activity = launch();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the prompt starts the system write-settings screen for a result, which the
        // test replays below.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());

        // The op is allowed before the result is delivered, so onActivityResult sees every
        // permission present and cancels the notification.
        setWriteSettingsMode(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        assertNull(shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFICATION_ID_PERMISSIONS_MISSED));
    }
}
