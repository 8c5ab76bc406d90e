/*
 * Shows one row per configuration key with the result ResultManager holds for it, and starts a
 * chain of permission requests when the screen is created. onCreate asks PermissionUtils for the
 * runtime permissions. If that call returns false, the chain goes straight to the write-settings
 * step; otherwise it carries on in onRequestPermissionsResult. The write-settings step hands
 * PermissionUtils a request code and mHandler, and its outcome comes back through
 * onActivityResult. Each check can only cancel the missed-permissions notification, never post it.
 * onResume rebuilds the rows every time, so results written while the screen was away appear on
 * return.
 */
package com.hp.engage.oemconfig;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.hp.engage.oemconfig.managers.OEMConfigManager;
import com.hp.engage.oemconfig.storage.ResultManager;
import com.hp.engage.oemconfig.ui.ResultDialog;
import com.hp.engage.oemconfig.utils.NotificationHelper;
import com.hp.engage.oemconfig.utils.PermissionUtils;

/**
 * Lists the stored result of each configuration key and asks for the permissions the app lacks.
 * Choosing a key shows what its result means.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * PermissionUtils receives this code and onActivityResult matches it, so the two must stay
     * equal.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 1;
    /**
     * The handler's callback never reads msg.what, so any message it receives is logged as a
     * refusal.
     */
    private static final int MSG_WRITE_SETTINGS_REFUSED = 1;

    /**
     * The keys whose results the worker records.
     */
    private static final String[] RESULT_KEYS = {
            OEMConfigManager.KEY_SYSTEM_TIMEZONE,
            OEMConfigManager.KEY_SCREEN_BRIGHTNESS_MODE,
            OEMConfigManager.KEY_SCREEN_BRIGHTNESS_LEVEL,
            OEMConfigManager.KEY_SCREEN_TIMEOUT,
            OEMConfigManager.KEY_VOLUME_MUSIC,
            OEMConfigManager.KEY_VOLUME_ALARM,
            OEMConfigManager.KEY_VOLUME_NOTIFICATION,
            OEMConfigManager.KEY_VOLUME_CALL,
            OEMConfigManager.KEY_PRIVACY_SHOW_PASSWORDS,
            OEMConfigManager.KEY_HPUPDATER_UPDATE_CHECK_DISABLE,
            OEMConfigManager.KEY_HPUPDATER_UPDATE_CHECK_INTERVAL,
            OEMConfigManager.KEY_BIOS_CONFIGURATIONS,
            OEMConfigManager.KEY_BIOS_NEW_ADMIN_PASSWORD,
            OEMConfigManager.KEY_BIOS_DISABLE_USB_PORTS,
            OEMConfigManager.KEY_DISPLAY_DENSITY,
    };

    /**
     * Bound to the main looper, so the callback runs on the UI thread; returning true marks the
     * message as handled.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper(), msg -> {
        Log.w(TAG, "Write-settings permission refused");
        return true;
    });

    private ArrayAdapter<String> mAdapter;

    public static Intent getLaunchIntent(Context context, int flags) {
        return new Intent(context, MainActivity.class).setFlags(flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView results = findViewById(R.id.results);
        results.setAdapter(mAdapter);
        // The position indexes RESULT_KEYS directly, which is correct only because onResume adds
        // the rows in array order. The result is read again at click time, not taken from the row
        // text.
        results.setOnItemClickListener((parent, view, position, id) -> ResultDialog.show(
                getSupportFragmentManager(), ResultManager.getInstance(this).getResult(RESULT_KEYS[position])));
        // A false return means the chain moves to the write-settings step at once; otherwise it
        // waits for onRequestPermissionsResult.
        if (!PermissionUtils.requestRuntimePermissions(this)) {
            requestWriteSettings();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ResultManager resultManager = ResultManager.getInstance(this);
        // Without the clear, each resume would append another 15 rows and the positions would no
        // longer match RESULT_KEYS.
        mAdapter.clear();
        for (String key : RESULT_KEYS) {
            mAdapter.add(key + ": " + resultManager.getResult(key));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is ignored, so the write-settings step follows whether the runtime
        // permissions were granted or refused.
        if (requestCode == 0) {
            requestWriteSettings();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored because the permission state is read fresh, whatever the settings
        // screen returned.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            updatePermissionsWarning();
        }
    }

    private void requestWriteSettings() {
        // When PermissionUtils reports false, no activity result will arrive, so the warning is
        // re-checked here instead.
        if (!PermissionUtils.allowModifySettings(this, REQUEST_CODE_WRITE_SETTINGS, mHandler, MSG_WRITE_SETTINGS_REFUSED)) {
            updatePermissionsWarning();
        }
    }

    private void updatePermissionsWarning() {
        // The notification is only cancelled when every permission is present; while any is
        // missing it is left as it is.
        if (PermissionUtils.hasAllPermissions(this)) {
            NotificationHelper.cancelPermissionsMissedNotification(this);
        }
    }
}
