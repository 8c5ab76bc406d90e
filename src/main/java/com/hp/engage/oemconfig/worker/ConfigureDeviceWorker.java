/*
 * Applies device settings that arrive as managed app restrictions, then records an outcome for
 * each key and posts a notification. scheduleConfigWorker queues one delayed run. doWork lifts a
 * fixed set of user restrictions and reads the restriction Bundle. It sends each known key to
 * OEMConfigManager and stores that key's result in ResultManager, then puts the restrictions back,
 * saves the results and notifies. The nested BIOS bundle goes through handleBiosConfigurations,
 * which uses decidePasswordChangeMode to pick a password action and then disables USB ports with
 * the admin password in force after that action.
 */
package com.hp.engage.oemconfig.worker;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.hp.engage.oemconfig.R;
import com.hp.engage.oemconfig.managers.OEMConfigManager;
import com.hp.engage.oemconfig.storage.ResultManager;
import com.hp.engage.oemconfig.utils.NotificationHelper;
import com.hp.engage.oemconfig.utils.StringUtil;

import java.time.Duration;
import java.util.List;

/**
 * Worker that applies the managed configurations (application restrictions) through OEMConfigManager
 * and records the result of each configuration in ResultManager.
 */
public class ConfigureDeviceWorker extends Worker {
    private static final String TAG = "ConfigureDeviceWorker";

    /**
     * Shared by every request this class enqueues, so cancelling by this tag removes any earlier
     * pending run before a new one is queued.
     */
    private static final String OEM_CONFIG_WORK_REQUEST_TAG = ConfigureDeviceWorker.class.getName() + ".OEM_CONFIG_WORK_REQUEST_TAG";

    /**
     * Because each schedule call cancels the pending request first, calls at 0s and 3s produce a
     * single run starting about 7s, not two runs.
     */
    private static final int OEM_CONFIG_WORK_REQUEST_DELAY_SECONDS = 4;

    /**
     * Action codes returned by decidePasswordChangeMode; the two WITH_NO_PASSWORD_PRESET codes
     * cover an empty or null current admin password, the other four a non-empty one.
     */
    private static final int PASSWORD_NO_CHANGE_WITH_NO_PASSWORD_PRESET = 0;
    private static final int PASSWORD_REMOVE_WITH_NO_PASSWORD_PRESET = 1;
    private static final int PASSWORD_ADD = 2;
    private static final int PASSWORD_NO_CHANGE = 3;
    private static final int PASSWORD_REMOVE = 4;
    private static final int PASSWORD_REPLACE = 5;

    /**
     * All three are assigned at the start of doWork on each run; handleBiosConfigurations reads
     * mConfigMgr and mResultMgr, so it can only be called after doWork has set them.
     */
    private RestrictionsManager mRestrictionMgr;
    private OEMConfigManager mConfigMgr;
    private ResultManager mResultMgr;

    public ConfigureDeviceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void scheduleConfigWorker(@NonNull Context context) {
        WorkManager workManager = WorkManager.getInstance(context);
        // Cancel any pending request with the tag so that only one request is scheduled.
        workManager.cancelAllWorkByTag(OEM_CONFIG_WORK_REQUEST_TAG);
        OneTimeWorkRequest configureDeviceWorkRequest = new OneTimeWorkRequest.Builder(ConfigureDeviceWorker.class)
                .addTag(OEM_CONFIG_WORK_REQUEST_TAG)
                .setInitialDelay(Duration.ofSeconds(OEM_CONFIG_WORK_REQUEST_DELAY_SECONDS))
                .build();
        workManager.enqueue(configureDeviceWorkRequest);
    }

    /**
     * Allow/disallow Volume, Brightness, Screen timeout, Language, Date/time, and Location setting.
     *
     * @param isDisallowed true to disallow the settings, false to allow them
     */
    private void disallowSystemConfigurations(boolean isDisallowed) {
        // User restrictions are set on behalf of an admin component, so an active admin that owns
        // the device or profile has to be found before any change.
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> activeAdmins = devicePolicyManager.getActiveAdmins();
        if (activeAdmins == null) {
            // There are no active admins, so there is no Device Owner or Profile Owner either
            return;
        }
        // The device owner is preferred; the profile owner search runs only when no active admin
        // is the device owner.
        ComponentName deviceOwnerComponentName = null;
        for (ComponentName componentName : activeAdmins) {
            if (devicePolicyManager.isDeviceOwnerApp(componentName.getPackageName())) {
                deviceOwnerComponentName = componentName;
                break;
            }
        }
        if (deviceOwnerComponentName == null) {
            for (ComponentName componentName : activeAdmins) {
                if (devicePolicyManager.isProfileOwnerApp(componentName.getPackageName())) {
                    deviceOwnerComponentName = componentName;
                    break;
                }
            }
        }
        if (deviceOwnerComponentName == null) {
            // There is no active Device Owner or Profile Owner application so just return
            return;
        }
        // One try covers all six calls, so a SecurityException from any of them skips the calls
        // after it and leaves only the earlier ones applied.
        try {
            if (isDisallowed) {
                devicePolicyManager.addUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_ADJUST_VOLUME);
                devicePolicyManager.addUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_BRIGHTNESS);
                devicePolicyManager.addUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT);
                devicePolicyManager.addUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_LOCALE);
                devicePolicyManager.addUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_DATE_TIME);
                devicePolicyManager.addUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_LOCATION);
            } else {
                // Clears exactly the six restrictions the add branch sets, so calling with false
                // and then true toggles the same set.
                devicePolicyManager.clearUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_ADJUST_VOLUME);
                devicePolicyManager.clearUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_BRIGHTNESS);
                devicePolicyManager.clearUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_SCREEN_TIMEOUT);
                devicePolicyManager.clearUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_LOCALE);
                devicePolicyManager.clearUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_DATE_TIME);
                devicePolicyManager.clearUserRestriction(deviceOwnerComponentName, UserManager.DISALLOW_CONFIG_LOCATION);
            }
        } catch (SecurityException securityException) {
            // Not fatal; just log the failure.
            Log.w(TAG, "Failed to set user restriction", securityException.getCause());
        }
    }

    /**
     * Returns success whatever the per-key outcomes; failures show up only in ResultManager and
     * the log, so WorkManager never retries this work.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.i(TAG, "DO ConfigureDeviceWorker");
        // Restrictions are lifted before any setting changes and added back only after the loop;
        // each branch catches its own Exception, so one failing key does not stop the loop from
        // reaching that step.
        disallowSystemConfigurations(false);
        mRestrictionMgr = (RestrictionsManager) getApplicationContext().getSystemService(Context.RESTRICTIONS_SERVICE);
        // With an empty Bundle the loop does nothing and only the restriction toggle, save and
        // notification take place.
        Bundle restrictions = mRestrictionMgr.getApplicationRestrictions();
        mConfigMgr = new OEMConfigManager(getApplicationContext());
        mResultMgr = ResultManager.getInstance(getApplicationContext());
        // Keys are handled in Bundle iteration order, and each recognised key writes one result
        // under its own name; unrecognised keys are only logged and get no result.
        for (String key : restrictions.keySet()) {
            // Success is recorded whenever setTimeZone does not throw, since no return value is
            // checked here.
            if ("system.timezone".equals(key)) {
                try {
                    String value = restrictions.getString(key);
                    mConfigMgr.setTimeZone(value);
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_SUCCESS);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("screen.brightness.mode".equals(key)) {
                try {
                    String value = restrictions.getString(key);
                    // The mode arrives as a string and is parsed with StringUtil before being
                    // passed on.
                    boolean success = mConfigMgr.setScreenBrightnessMode(StringUtil.strToInt(value));
                    mResultMgr.setResult(key, success ? OEMConfigManager.RESULT_SUCCESS : OEMConfigManager.RESULT_FAILED);
                    if (!success) {
                        Log.e(TAG, "Failed to config " + key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("screen.brightness.level".equals(key)) {
                try {
                    // Bundle.getInt returns 0 when the key holds another type, so a mistyped value
                    // reaches setScreenBrightnessPercentage as 0.
                    int value = restrictions.getInt(key);

                    // Need to set screen brightness mode to manual. Otherwise, the sensor automatically changes the brightness.
                    mConfigMgr.setScreenBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    // The manual-mode call's result is ignored; only this percentage call decides
                    // the recorded result.
                    boolean success = mConfigMgr.setScreenBrightnessPercentage(value);
                    mResultMgr.setResult(key, success ? OEMConfigManager.RESULT_SUCCESS : OEMConfigManager.RESULT_FAILED);
                    if (!success) {
                        Log.e(TAG, "Failed to config " + key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("screen.timeout".equals(key)) {
                try {
                    String value = restrictions.getString(key);
                    // The timeout arrives as a string and is parsed to a long before use.
                    boolean success = mConfigMgr.setScreenTimeout(StringUtil.strToLong(value));
                    mResultMgr.setResult(key, success ? OEMConfigManager.RESULT_SUCCESS : OEMConfigManager.RESULT_FAILED);
                    if (!success) {
                        Log.e(TAG, "Failed to config " + key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("display.density".equals(key)) {
                try {
                    int value = restrictions.getInt(key);
                    // Zero or negative densities are rejected without calling the manager; since
                    // getInt gives 0 for a wrongly typed value, that case also ends in this
                    // failure branch.
                    if (value > 0) {
                        int retVal = mConfigMgr.setForcedDisplayDensity(value);
                        // Here an int return of 0 means success, unlike the boolean setters used
                        // by the other branches.
                        mResultMgr.setResult(key, retVal == 0 ? OEMConfigManager.RESULT_SUCCESS : OEMConfigManager.RESULT_FAILED);
                        if (retVal != 0) {
                            Log.e(TAG, "Failed to config " + key);
                        }
                    } else {
                        Log.e(TAG, "Invalid value for " + key + ": density " + value);
                        mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("volume.music".equals(key)) {
                try {
                    // The four volume keys share one pattern: the raw int goes to the
                    // stream-specific setter and its boolean decides the recorded result.
                    int volume = restrictions.getInt(key);
                    boolean success = mConfigMgr.setMediaVolume(volume);
                    mResultMgr.setResult(key, success ? OEMConfigManager.RESULT_SUCCESS : OEMConfigManager.RESULT_FAILED);
                    if (!success) {
                        Log.e(TAG, "Failed to config " + key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("volume.call".equals(key)) {
                try {
                    int volume = restrictions.getInt(key);
                    boolean success = mConfigMgr.setCallVolume(volume);
                    mResultMgr.setResult(key, success ? OEMConfigManager.RESULT_SUCCESS : OEMConfigManager.RESULT_FAILED);
                    if (!success) {
                        Log.e(TAG, "Failed to config " + key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("volume.alarm".equals(key)) {
                try {
                    int volume = restrictions.getInt(key);
                    boolean success = mConfigMgr.setAlarmVolume(volume);
                    mResultMgr.setResult(key, success ? OEMConfigManager.RESULT_SUCCESS : OEMConfigManager.RESULT_FAILED);
                    if (!success) {
                        Log.e(TAG, "Failed to config " + key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("volume.notification".equals(key)) {
                try {
                    int volume = restrictions.getInt(key);
                    boolean success = mConfigMgr.setNotificationVolume(volume);
                    mResultMgr.setResult(key, success ? OEMConfigManager.RESULT_SUCCESS : OEMConfigManager.RESULT_FAILED);
                    if (!success) {
                        Log.e(TAG, "Failed to config " + key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("privacy.show_passwords".equals(key)) {
                try {
                    // getBoolean gives false for a wrongly typed value, which would be applied as
                    // not showing passwords; success is recorded whenever no exception is thrown.
                    boolean showPasswords = restrictions.getBoolean(key);
                    mConfigMgr.setShowPasswords(showPasswords);
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_SUCCESS);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("hpupdater.update.check.disable".equals(key)) {
                try {
                    boolean updateCheckDisable = restrictions.getBoolean(key);
                    // The manager's int code is stored as the result as is, and no failure is
                    // logged in this branch.
                    int result = mConfigMgr.setHPUpdaterAutoCheckDisable(updateCheckDisable);
                    mResultMgr.setResult(key, result);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("hpupdater.update.check.interval".equals(key)) {
                try {
                    // The interval arrives as a string and is parsed to an int before being passed
                    // on.
                    int updateCheckInterval = StringUtil.strToInt(restrictions.getString(key));
                    int result = mConfigMgr.setHPUpdaterAutoCheckInterval(updateCheckInterval);
                    mResultMgr.setResult(key, result);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else if ("bios.configurations".equals(key)) {
                try {
                    Bundle biosConfigs = restrictions.getBundle(key);
                    // The returned code is the first password failure or else the USB-port result;
                    // the helper also writes results under its own sub-keys. A null bundle makes
                    // the helper throw, which the catch below records as a failure.
                    int result = handleBiosConfigurations(biosConfigs);
                    mResultMgr.setResult(key, result);
                    if (result != OEMConfigManager.RESULT_SUCCESS) {
                        Log.e(TAG, "Failed to config " + key);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to config " + key + ": " + e.toString());
                    mResultMgr.setResult(key, OEMConfigManager.RESULT_FAILED);
                }
            } else {
                Log.w(TAG, "Unsupported configuration: " + key);
            }
        }
        // Restores the six restrictions that were lifted before the loop.
        disallowSystemConfigurations(true);
        // Results are persisted once, after every key has been handled, and before the user is
        // notified.
        mResultMgr.save();
        NotificationHelper.notifyConfigurationsApplied(getApplicationContext());
        return ListenableWorker.Result.success();
    }

    /**
     * An empty or null new password means keep and "/" means remove. For example, current "" with
     * new "x" gives PASSWORD_ADD, current "a" with new "" gives PASSWORD_NO_CHANGE, and current
     * "a" with new "/" gives PASSWORD_REMOVE.
     */
    private int decidePasswordChangeMode(String currentAdminPassword, String newAdminPassword) {
        if (TextUtils.isEmpty(currentAdminPassword)) {
            if (TextUtils.isEmpty(newAdminPassword)) {
                return PASSWORD_NO_CHANGE_WITH_NO_PASSWORD_PRESET;
            } else if (newAdminPassword.equals("/")) {
                return PASSWORD_REMOVE_WITH_NO_PASSWORD_PRESET;
            } else {
                return PASSWORD_ADD;
            }
        } else {
            if (TextUtils.isEmpty(newAdminPassword)) {
                return PASSWORD_NO_CHANGE;
            } else if (newAdminPassword.equals("/")) {
                return PASSWORD_REMOVE;
            } else {
                return PASSWORD_REPLACE;
            }
        }
    }

    /**
     * Returns the password result if the password step failed, otherwise the USB-port result; for
     * the two no-preset modes the password step is skipped entirely.
     */
    private int handleBiosConfigurations(Bundle bundle) {
        String currentAdminPassword = bundle.getString("bios.current_admin_password");
        String newAdminPassword = bundle.getString("bios.new_admin_password");
        int passwordChangeMode = decidePasswordChangeMode(currentAdminPassword, newAdminPassword);
        if (passwordChangeMode == PASSWORD_REMOVE_WITH_NO_PASSWORD_PRESET) {
            // No password is set, so there is nothing to remove
            mResultMgr.setResult("bios.new_admin_password", OEMConfigManager.RESULT_SUCCESS);
        } else if (passwordChangeMode != PASSWORD_NO_CHANGE_WITH_NO_PASSWORD_PRESET) {
            String passwordToRegister;
            // NO_CHANGE registers the current password as its own replacement, e.g. ("a","a");
            // REMOVE passes "/" through as the new value, and ADD or REPLACE pass the new
            // password.
            if (passwordChangeMode == PASSWORD_NO_CHANGE) {
                passwordToRegister = currentAdminPassword;
            } else {
                passwordToRegister = newAdminPassword;
            }
            int result = mConfigMgr.setBiosAdminPassword(currentAdminPassword, passwordToRegister);
            // When the resource flag is on, a failed change is retried once with an empty current
            // password, but never for a removal, where the value to register is "/".
            if (getApplicationContext().getResources().getBoolean(R.bool.config_bios_admin_password_change_retry_on_failed)) {
                if (result != OEMConfigManager.RESULT_SUCCESS && !passwordToRegister.equals("/")) {
                    Log.w(TAG, "Failed to change BIOS admin password. It may be caused by wrong password. Try it again with default password");
                    result = mConfigMgr.setBiosAdminPassword("", passwordToRegister);
                }
            }
            // The password result is recorded only when a new password was supplied, so NO_CHANGE
            // leaves bios.new_admin_password without a result.
            if (!TextUtils.isEmpty(newAdminPassword)) {
                mResultMgr.setResult("bios.new_admin_password", result);
            }
            if (result != OEMConfigManager.RESULT_SUCCESS) {
                // On a password failure the USB step is skipped, so bios.disable_usb_ports gets no
                // result on this run.
                return result;
            } else {
                // Use latest password for disable_usb_ports
                if (passwordToRegister.equals("/")) {
                    // After a successful removal no password is in force, so the USB call gets an
                    // empty string.
                    currentAdminPassword = "";
                } else {
                    currentAdminPassword = passwordToRegister;
                }
            }
        }
        // Reached with the original current password for the two no-preset modes, or with the
        // updated one after a successful change.
        String[] disabledBiosUSBPorts = bundle.getStringArray("bios.disable_usb_ports");
        // For example, current "a" and new "b" with a successful change disables the ports using
        // "b".
        int result = mConfigMgr.disableUsbPorts(currentAdminPassword, disabledBiosUSBPorts);
        mResultMgr.setResult("bios.disable_usb_ports", result);
        return result;
    }
}
