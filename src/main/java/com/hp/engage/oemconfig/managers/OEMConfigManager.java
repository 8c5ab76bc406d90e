/*
 * Applies device settings and reports whether they took effect. Android system settings
 * (brightness, screen timeout, show-passwords) and audio stream volumes are written and then read
 * back. The HP device-admin service pushes updater restrictions. The UEFI manager changes the BIOS
 * password and USB ports. A wrapper handles the default display's density. Setters that return
 * boolean report a read-back comparison, while the int methods return the RESULT_ codes or the
 * wrapper's own value. The only state is the Context given at construction, used for every
 * resolver and service lookup.
 */
package com.hp.engage.oemconfig.managers;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;

import com.hp.deviceadminsdk.HPDeviceAdminManager;
import com.hp.engage.oemconfig.MainApp;
import com.hp.engage.oemconfig.utils.BrightnessUtils;
import com.hp.engage.oemconfig.utils.MathUtils;
import com.hp.hpuefimanager.HPUEFIManager;
import com.hp.oemconfiglibs.DisplayDensityUtilsWrapper;
import com.hp.oemconfiglibs.LockPatternUtilsWrapper;

import java.util.TimeZone;

public class OEMConfigManager {
    private static final String TAG = OEMConfigManager.class.getSimpleName();
    /**
     * Of these codes, the updater and BIOS methods below return SUCCESS, FAILED or NOT_SUPPORTED;
     * the density methods instead pass through whatever int the wrapper returns.
     */
    public static final int RESULT_UNKNOWN = -1;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_NOT_SUPPORTED = 2;
    public static final int RESULT_NO_PERMISSION = 3;
    /**
     * Configuration key names; no method in this class reads them, since each setter takes the
     * already-extracted value.
     */
    public static final String KEY_SYSTEM_TIMEZONE = "system.timezone";
    public static final String KEY_SCREEN_BRIGHTNESS_MODE = "screen.brightness.mode";
    public static final String KEY_SCREEN_BRIGHTNESS_LEVEL = "screen.brightness.level";
    public static final String KEY_SCREEN_TIMEOUT = "screen.timeout";
    public static final String KEY_VOLUME_MUSIC = "volume.music";
    public static final String KEY_VOLUME_ALARM = "volume.alarm";
    public static final String KEY_VOLUME_NOTIFICATION = "volume.notification";
    public static final String KEY_VOLUME_CALL = "volume.call";
    public static final String KEY_PRIVACY_SHOW_PASSWORDS = "privacy.show_passwords";
    public static final String KEY_HPUPDATER_UPDATE_CHECK_DISABLE = "hpupdater.update.check.disable";
    public static final String KEY_HPUPDATER_UPDATE_CHECK_INTERVAL = "hpupdater.update.check.interval";
    public static final String KEY_BIOS_NEW_ADMIN_PASSWORD = "bios.new_admin_password";
    public static final String KEY_BIOS_CURRENT_ADMIN_PASSWORD = "bios.current_admin_password";
    public static final String KEY_BIOS_DISABLE_USB_PORTS = "bios.disable_usb_ports";
    public static final String KEY_DISPLAY_DENSITY = "display.density";
    public static final String KEY_BIOS_CONFIGURATIONS = "bios.configurations";
    /**
     * Lower and upper linear brightness bounds handed to the gamma/linear conversions in the
     * percentage methods.
     */
    public static final int BRIGHTNESS_MIN = 10;
    public static final int BRIGHTNESS_MAX = 255;
    private final Context mContext;

    public OEMConfigManager(Context context) {
        mContext = context;
    }

    /**
     * Package-level accessors route every service and resolver lookup through mContext.
     */
    Object getSystemService(String service) {
        return mContext.getSystemService(service);
    }

    ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    public boolean setScreenBrightnessMode(int mode) {
        // mode = 0 : manual
        // mode = 1 : automatic
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
        // Success is judged by reading the setting back; the -1 default means an unreadable
        // setting never matches a valid mode of 0 or 1.
        return mode == getScreenBrightnessMode();
    }

    public int getScreenBrightnessMode() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
    }

    public boolean setScreenBrightness(int value) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, value);
        // Read-back check; an absent setting reads as 0, so writing 0 reports success even if the
        // write did not land.
        return value == getScreenBrightness();
    }

    public int getScreenBrightness() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    private boolean setScreenBrightnessFloat(float value) {
        // Stored under a literal system-settings key; the getter falls back to 0.0f when the key
        // is absent, and success requires an exact float match on read-back.
        Settings.System.putFloat(getContentResolver(), "screen_brightness_float", value);
        return value == getScreenBrightnessFloat();
    }

    private float getScreenBrightnessFloat() {
        return Settings.System.getFloat(getContentResolver(),
                "screen_brightness_float", 0.0f);
    }

    public boolean setScreenBrightnessPercentage(int percentage) {
        // The input is clamped to 0..100 and the variable is then reused to hold the rounded
        // gamma-space value: 0 maps to 0 and 100 maps to GAMMA_SPACE_MAX.
        percentage =  MathUtils.constrain(percentage, 0, 100);
        percentage = Math.round(
                MathUtils.lerp(0f, BrightnessUtils.GAMMA_SPACE_MAX,
                        percentage / 100f)
        );
        // Converts the gamma value to a linear brightness bounded by
        // BRIGHTNESS_MIN..BRIGHTNESS_MAX.
        float linear = BrightnessUtils.convertGammaToLinearFloat(percentage, BRIGHTNESS_MIN, BRIGHTNESS_MAX);
        // The linear value is normalised over 1..255 into the float that is stored and read back.
        return setScreenBrightnessFloat(
                MathUtils.norm(1f, 255f, linear)
        );
    }

    public int getScreenBrightnessPercentage() {
        // Reverses the setter: the stored float is expanded over 1..255, converted to gamma,
        // normalised over 0..GAMMA_SPACE_MAX and scaled to a rounded percent. Rounding at each end
        // means a round trip can differ by a point.
        return Math.round(
                MathUtils.norm(0f, BrightnessUtils.GAMMA_SPACE_MAX,
                        BrightnessUtils.convertLinearToGammaFloat(
                                MathUtils.lerp(1f, 255f, getScreenBrightnessFloat()),
                                BRIGHTNESS_MIN, BRIGHTNESS_MAX
                        )
                ) * 100f);
    }

    public boolean setScreenTimeout(long timeout) {
        // The timeout is narrowed to int for storage, but the comparison uses the long argument
        // against the int read-back, whose default is -1.
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, (int)timeout);
        return timeout == getScreenTimeout();
    }

    public int getScreenTimeout() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    public void setTimeZone(String timeZone) {
        ((AlarmManager) this.getSystemService(Context.ALARM_SERVICE)).setTimeZone(timeZone);
    }

    public String getCurrentTimeZone() {
        // Reads this process's default TimeZone, not a value queried from AlarmManager.
        return TimeZone.getDefault().getID();
    }

    public boolean setStreamVolume(int stream, int volume) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The per-stream minimum is only queried on API 28 (P) and later; earlier releases use 0.
        int minStreamVolume = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? audioManager.getStreamMinVolume(stream) : 0;
        int maxStreamVolume = audioManager.getStreamMaxVolume(stream);
        int curStreamVolume = audioManager.getStreamVolume(stream);
        // makes sure the volume is within range
        int newVolume = Math.max(volume, minStreamVolume);
        newVolume = Math.min(newVolume, maxStreamVolume);
        // Mute state is read before any change so that only a transition is requested.
        boolean isMuted = audioManager.isStreamMute(stream);
        Log.d(TAG, "Stream type " + stream + ": isMuted ? " + isMuted +
                ", current volume: " + curStreamVolume +
                ", volume range [ " + minStreamVolume + ", " + maxStreamVolume + "]" +
                ", will change to value " + newVolume + " (original value " + volume + ")");
        // The mute decision uses the requested volume, not the clamped one. For example, with
        // range [1, 15], a request of 0 on an unmuted stream mutes it and still sets level 1.
        if (isMuted && volume > 0) {
            audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0);
        } else if (!isMuted && volume == 0) {
            audioManager.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0);
        }
        // Flags 0 means no volume UI or sound accompanies the change.
        audioManager.setStreamVolume(stream, newVolume, 0);
        curStreamVolume = audioManager.getStreamVolume(stream);
        Log.d(TAG, "volume is changed to level " + curStreamVolume);
        // True only when the level read back equals the clamped target.
        return curStreamVolume == newVolume;
    }

    public boolean setMediaVolume(int volume) {
        return setStreamVolume(AudioManager.STREAM_MUSIC, volume);
    }

    public boolean setAlarmVolume(int volume) {
        return setStreamVolume(AudioManager.STREAM_ALARM, volume);
    }

    public boolean setNotificationVolume(int volume) {
        return setStreamVolume(AudioManager.STREAM_NOTIFICATION, volume);
    }

    public boolean setCallVolume(int volume) {
        return setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume);
    }

    public boolean getShowPasswords() {
        // An unset setting defaults to 1, so passwords count as shown.
        return Settings.System.getInt(getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, 1) != 0;
    }

    public void setShowPasswords(boolean showPasswords) {
        Settings.System.putInt(getContentResolver(), Settings.System.TEXT_SHOW_PASSWORD, showPasswords ? 1 : 0);
        // The same choice is also pushed to the lock-screen utility, so both stores stay in step.
        LockPatternUtilsWrapper lockPatternUtilsWrapper = new LockPatternUtilsWrapper(mContext);
        lockPatternUtilsWrapper.setVisiblePasswordEnabled(showPasswords);
    }

    public int setHPUpdaterAutoCheckDisable(boolean disable) {
        HPDeviceAdminManager dpm = MainApp.getDeviceAdminManager(mContext);
        // Without a ready admin service nothing is sent, and the call reports NOT_SUPPORTED rather
        // than FAILED.
        if (!dpm.isReady()) {
            Log.d(TAG, "HP device admin service is not ready");
            return RESULT_NOT_SUPPORTED;
        }
        Bundle restrictions = new Bundle();
        // Each call builds a bundle holding only this one key for the updater package.
        restrictions.putBoolean("updater.update.check.disable", disable);
        dpm.setApplicationRestrictions("com.hp.updater", restrictions);
        return RESULT_SUCCESS;
    }

    public int setHPUpdaterAutoCheckInterval(int interval) {
        HPDeviceAdminManager dpm = MainApp.getDeviceAdminManager(mContext);
        if (!dpm.isReady()) {
            Log.d(TAG, "HP device admin service is not ready");
            return RESULT_NOT_SUPPORTED;
        }
        Bundle restrictions = new Bundle();
        // The interval is sent as a decimal string, not an int.
        restrictions.putString("updater.update.check.interval", Integer.toString(interval));
        dpm.setApplicationRestrictions("com.hp.updater", restrictions);
        return RESULT_SUCCESS;
    }

    public int setBiosAdminPassword(String oldPassword, String newPassword) {
        HPUEFIManager uefiManager = MainApp.getHPUEFIManager(mContext);
        // A null manager means the UEFI service is absent, reported as NOT_SUPPORTED.
        if (uefiManager == null) {
            Log.e(TAG, "No UEFI manager service");
            return RESULT_NOT_SUPPORTED;
        }

        int ret = uefiManager.setAdminPassword(oldPassword, newPassword);
        // Any nonzero code becomes FAILED; the raw code appears only in the log.
        if (ret != 0) {
            Log.e(TAG, "Failed to change BIOS admin password, ret = " + ret);
            return RESULT_FAILED;
        }
        return RESULT_SUCCESS;
    }

    public int disableUsbPorts(String adminPassword, String[] usbPorts) {
        HPUEFIManager uefiManager = MainApp.getHPUEFIManager(mContext);
        if (uefiManager == null) {
            Log.e(TAG, "No UEFI manager service");
            return RESULT_NOT_SUPPORTED;
        }
        int ret = uefiManager.disableUsbPorts(adminPassword, usbPorts);
        if (ret != 0) {
            Log.e(TAG, "Failed to disable USB ports, ret = " + ret);
            return RESULT_FAILED;
        }
        return RESULT_SUCCESS;
    }

    public int getDefaultDisplayDensity() {
        // All four density methods act on the default display only.
        return DisplayDensityUtilsWrapper.getDefaultDisplayDensity(Display.DEFAULT_DISPLAY);
    }

    public int getForcedDisplayDensity() {
        return DisplayDensityUtilsWrapper.getForcedDisplayDensity(Display.DEFAULT_DISPLAY);
    }

    public int setForcedDisplayDensity(int density) {
        return DisplayDensityUtilsWrapper.setForcedDisplayDensity(Display.DEFAULT_DISPLAY, density);
    }

    public int clearForcedDisplayDensity() {
        return DisplayDensityUtilsWrapper.clearForcedDisplayDensity(Display.DEFAULT_DISPLAY);
    }
}
