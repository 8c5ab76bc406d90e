/*
 * Pushes application restrictions into Robolectric's RestrictionsManager, schedules
 * ConfigureDeviceWorker and meets its delay so it runs on the synchronous executor, then reads
 * ResultManager and the device. One test sets every key as device owner and expects 0 for each.
 * Another mixes bad values with good ones and expects each key's result to be recorded on its own.
 * The last walks the BIOS admin-password modes across successive runs, clearing recorded results
 * before steps whose unrecorded keys are checked.
 */
package com.hp.engage.oemconfig.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;

import com.hp.engage.oemconfig.R;
import com.hp.engage.oemconfig.TestHost;
import com.hp.engage.oemconfig.managers.OEMConfigManager;
import com.hp.engage.oemconfig.storage.ResultManager;
import com.hp.engage.oemconfig.utils.NotificationHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TimeZone;

/** The scheduled worker applies each key of the configuration and records its result. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureDeviceWorkerTest {
    /**
     * User restrictions the successful run as device owner is expected to leave set.
     */
    private static final String[] USER_RESTRICTIONS = {
            UserManager.DISALLOW_ADJUST_VOLUME, UserManager.DISALLOW_CONFIG_BRIGHTNESS,
            UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT, UserManager.DISALLOW_CONFIG_LOCALE,
            UserManager.DISALLOW_CONFIG_DATE_TIME, UserManager.DISALLOW_CONFIG_LOCATION};

    @Rule
    public final TestHost mHost = new TestHost();
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ResultManager mResults;
    private final DevicePolicyManager mDpm = mApp.getSystemService(DevicePolicyManager.class);
    /**
     * Any component works here; the shadow only needs it active as admin and device owner.
     */
    private final ComponentName mOwner = new ComponentName("com.example.emm", "com.example.emm.Admin");

    @Before
    public void setUp() {
        // Read after TestHost has reset the singleton, so each test starts with no stored results.
        mResults = ResultManager.getInstance(mApp);
    }

    private void becomeDeviceOwner() {
        shadowOf(mDpm).setActiveAdmin(mOwner);
        shadowOf(mDpm).setDeviceOwner(mOwner);
    }

    /** Pushes the configuration and runs the worker as WorkManager does once its delay is met. */
    private void configure(Bundle restrictions) throws Exception {
        shadowOf(mApp.getSystemService(RestrictionsManager.class)).setApplicationRestrictions(restrictions);
        // The worker is enqueued with a delay; runDelayedWork meets it so the run finishes before
        // configure returns.
        ConfigureDeviceWorker.scheduleConfigWorker(mApp);
        TestHost.runDelayedWork(mApp, ConfigureDeviceWorker.class);
    }

    /**
     * Nests current password, new password and port names under KEY_BIOS_CONFIGURATIONS, the shape
     * the worker reads.
     */
    private static Bundle bios(String current, String next, String... ports) {
        Bundle bios = new Bundle();
        bios.putString(OEMConfigManager.KEY_BIOS_CURRENT_ADMIN_PASSWORD, current);
        bios.putString(OEMConfigManager.KEY_BIOS_NEW_ADMIN_PASSWORD, next);
        bios.putStringArray(OEMConfigManager.KEY_BIOS_DISABLE_USB_PORTS, ports);
        Bundle restrictions = new Bundle();
        restrictions.putBundle(OEMConfigManager.KEY_BIOS_CONFIGURATIONS, bios);
        return restrictions;
    }

    private SharedPreferences firmware() {
        // The "uefi" preferences in device-protected storage are where the test reads the firmware
        // password and ports.
        return mApp.createDeviceProtectedStorageContext().getSharedPreferences("uefi", Context.MODE_PRIVATE);
    }

    private int result(String key) {
        return mResults.getResult(key);
    }

    @Test
    public void appliesEveryKeyAndRecordsItsResult() throws Exception {
        becomeDeviceOwner();
        // An empty current password with "secret" as the new one is the add mode.
        Bundle restrictions = bios("", "secret", "usb1", "usb2");
        restrictions.putString(OEMConfigManager.KEY_SYSTEM_TIMEZONE, "Asia/Tokyo");
        restrictions.putString(OEMConfigManager.KEY_SCREEN_BRIGHTNESS_MODE, "0");
        restrictions.putInt(OEMConfigManager.KEY_SCREEN_BRIGHTNESS_LEVEL, 50);
        // "EA60" is not all decimal digits, so it parses as hex: 60000 ms, checked below.
        restrictions.putString(OEMConfigManager.KEY_SCREEN_TIMEOUT, "EA60");
        restrictions.putInt(OEMConfigManager.KEY_DISPLAY_DENSITY, 320);
        restrictions.putInt(OEMConfigManager.KEY_VOLUME_MUSIC, 5);
        restrictions.putInt(OEMConfigManager.KEY_VOLUME_CALL, 3);
        restrictions.putInt(OEMConfigManager.KEY_VOLUME_ALARM, 4);
        restrictions.putInt(OEMConfigManager.KEY_VOLUME_NOTIFICATION, 2);
        restrictions.putBoolean(OEMConfigManager.KEY_PRIVACY_SHOW_PASSWORDS, false);
        restrictions.putBoolean(OEMConfigManager.KEY_HPUPDATER_UPDATE_CHECK_DISABLE, true);
        restrictions.putString(OEMConfigManager.KEY_HPUPDATER_UPDATE_CHECK_INTERVAL, "24");
        // A key the worker does not know is never recorded and reads -1.
        restrictions.putString("unknown.key", "x");

        configure(restrictions);

        for (String key : restrictions.keySet()) {
            // keySet includes KEY_BIOS_CONFIGURATIONS, so the nested bundle's own result is
            // checked too; its inner keys follow.
            assertEquals(key, key.equals("unknown.key") ? -1 : 0, result(key));
        }
        assertEquals(0, result(OEMConfigManager.KEY_BIOS_NEW_ADMIN_PASSWORD));
        assertEquals(0, result(OEMConfigManager.KEY_BIOS_DISABLE_USB_PORTS));

        OEMConfigManager device = new OEMConfigManager(mApp);
        assertEquals("Asia/Tokyo", TimeZone.getDefault().getID());
        assertEquals(0, device.getScreenBrightnessMode());
        assertEquals(50, device.getScreenBrightnessPercentage());
        assertEquals(60000, device.getScreenTimeout());
        assertEquals(320, device.getForcedDisplayDensity());
        AudioManager audio = mApp.getSystemService(AudioManager.class);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        assertFalse(device.getShowPasswords());
        // The show-passwords value is written to the secure setting as 0 for false.
        assertEquals(0, Settings.Secure.getInt(mApp.getContentResolver(), "lock_screen_visible_password"));
        // The two updater keys become application restrictions of "com.hp.updater", set through
        // the device owner.
        Bundle updater = mDpm.getApplicationRestrictions(mOwner, "com.hp.updater");
        assertTrue(updater.getBoolean("updater.update.check.disable"));
        assertEquals("24", updater.getString("updater.update.check.interval"));
        assertEquals("secret", firmware().getString("admin_password", null));
        assertEquals(Set.of("usb1", "usb2"), firmware().getStringSet("disabled_usb_ports", null));

        UserManager userManager = mApp.getSystemService(UserManager.class);
        for (String restriction : USER_RESTRICTIONS) {
            assertTrue(restriction, userManager.hasUserRestriction(restriction));
        }
        Notification applied = shadowOf(mApp.getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.NOTIFICATION_ID_UPDATE);
        assertEquals(mApp.getString(R.string.notification_new_configuration_applied_title),
                applied.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void badValuesRecordOneWhileTheOtherKeysRun() throws Exception {
        Bundle restrictions = new Bundle();
        // "one minute" is neither decimal nor hex, so the timeout fails.
        restrictions.putString(OEMConfigManager.KEY_SCREEN_TIMEOUT, "one minute");
        restrictions.putInt(OEMConfigManager.KEY_DISPLAY_DENSITY, 0);
        // Volume 6 still succeeds although the keys around it fail.
        restrictions.putInt(OEMConfigManager.KEY_VOLUME_MUSIC, 6);
        restrictions.putBoolean(OEMConfigManager.KEY_HPUPDATER_UPDATE_CHECK_DISABLE, true);

        configure(restrictions);

        assertEquals(OEMConfigManager.RESULT_FAILED, result(OEMConfigManager.KEY_SCREEN_TIMEOUT));
        assertEquals(OEMConfigManager.RESULT_FAILED, result(OEMConfigManager.KEY_DISPLAY_DENSITY));
        assertEquals(OEMConfigManager.RESULT_SUCCESS, result(OEMConfigManager.KEY_VOLUME_MUSIC));
        // No device owner: the device-admin service can't act.
        assertEquals(OEMConfigManager.RESULT_NOT_SUPPORTED, result(OEMConfigManager.KEY_HPUPDATER_UPDATE_CHECK_DISABLE));
    }

    @Test
    public void biosPasswordModes() throws Exception {
        // Add, then replace with the right current password.
        configure(bios("", "first", "usb1"));
        // The right current password replaces the stored one.
        configure(bios("first", "second", "usb1"));
        assertEquals(0, result(OEMConfigManager.KEY_BIOS_CONFIGURATIONS));
        assertEquals("second", firmware().getString("admin_password", null));

        // A wrong current password fails, also on the retry, and the ports are left untouched.
        mResults.clear();
        // Ports are never tried after the password fails, so their result stays -1 and the stored
        // set keeps usb1.
        configure(bios("wrong", "third", "usb2"));
        assertEquals(1, result(OEMConfigManager.KEY_BIOS_CONFIGURATIONS));
        assertEquals(1, result(OEMConfigManager.KEY_BIOS_NEW_ADMIN_PASSWORD));
        assertEquals(-1, result(OEMConfigManager.KEY_BIOS_DISABLE_USB_PORTS));
        assertEquals(Set.of("usb1"), firmware().getStringSet("disabled_usb_ports", null));

        // No new password confirms the current one, which then disables the ports.
        mResults.clear();
        // An empty new password records no result for that key, yet the confirmed current one lets
        // the ports change.
        configure(bios("second", "", "usb2"));
        assertEquals(-1, result(OEMConfigManager.KEY_BIOS_NEW_ADMIN_PASSWORD));
        assertEquals(0, result(OEMConfigManager.KEY_BIOS_DISABLE_USB_PORTS));
        assertEquals(Set.of("usb2"), firmware().getStringSet("disabled_usb_ports", null));

        // "/" removes it; the ports are then set with no password.
        configure(bios("second", "/", "usb3"));
        // "/" stores an empty password, and the ports are then written with none.
        assertEquals(0, result(OEMConfigManager.KEY_BIOS_CONFIGURATIONS));
        assertEquals("", firmware().getString("admin_password", null));
        assertEquals(Set.of("usb3"), firmware().getStringSet("disabled_usb_ports", null));

        // Removing where none is set counts as done.
        mResults.clear();
        // No port arguments give an empty array; removing a password that is not set still records
        // 0.
        configure(bios("", "/"));
        assertEquals(0, result(OEMConfigManager.KEY_BIOS_NEW_ADMIN_PASSWORD));
        assertEquals(0, result(OEMConfigManager.KEY_BIOS_CONFIGURATIONS));

        // With none set, a stale current password is retried as none.
        configure(bios("stale", "fourth", "usb4"));
        // The stale current password fails, the retry with none succeeds, and "fourth" is stored.
        assertEquals(0, result(OEMConfigManager.KEY_BIOS_CONFIGURATIONS));
        assertEquals("fourth", firmware().getString("admin_password", null));
    }
}
