/*
 * Checks and requests the permissions the app depends on: runtime permissions from a list, the
 * separate write-system-settings grant, and a check that stands in for a system signature. The
 * request methods return true only when they actually started a request, so callers can wait for
 * the result callback. They return false when nothing is missing.
 */
package com.hp.engage.oemconfig.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.hp.engage.oemconfig.R;

public class PermissionUtils {

    /**
     * The list is empty, so the runtime check passes and requestRuntimePermissions never asks.
     * Adding entries enables both.
     */
    public static String[] runtimePermissions = new String[] {};

    public static boolean hasAllPermissions(Context context) {
        return hasAllRuntimePermissions(context) && hasWriteSettingsPermission(context);
    }

    public static boolean hasAllRuntimePermissions(Context context) {
        if (runtimePermissions.length == 0) {
            return true;
        }

        for (String p : runtimePermissions) {
            if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean requestRuntimePermissions(Activity activity) {
        if (hasAllRuntimePermissions(activity)) {
            return false;
        }

        // Uses request code 0. The result arrives in the activity's onRequestPermissionsResult.
        ActivityCompat.requestPermissions(activity, runtimePermissions, 0);
        return true;
    }

    /**
     * Write-settings access is granted on a system settings screen, not through the runtime
     * permission dialog, so it is checked apart from the list.
     */
    public static boolean hasWriteSettingsPermission(Context context) {
        return Settings.System.canWrite(context);
    }

    public static boolean allowModifySettings(Activity activity, int requestCode, Handler handler, int msgId) {
        if (hasWriteSettingsPermission(activity)) {
            return false;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setTitle(R.string.dialog_modify_system_settings_permission_title);
        builder.setMessage(R.string.dialog_modify_system_settings_permission_desc);

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining reports back through the handler with msgId, so the caller
                        // learns that the dialog closed without a grant.
                        Toast.makeText(activity, R.string.prompt_no_modifying_system_settings_permissions, Toast.LENGTH_SHORT)
                                .show();
                        handler.sendMessage(handler.obtainMessage(msgId));
                    }
                });

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system write-settings page for this package. The outcome comes
                        // back to the activity's onActivityResult with requestCode, where the
                        // grant can be checked again with hasWriteSettingsPermission.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:"
                                + activity.getPackageName()));
                        activity.startActivityForResult(intent, requestCode);
                    }
                });

        // Back presses and outside taps can't close the dialog, so it closes only through one of
        // the two buttons.
        builder.setCancelable(false);

        builder.show();
        return true;
    }

    public static boolean hasSystemSignature(Context context) {
        // Treats a granted SET_TIME_ZONE permission as the sign of a system signature.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.SET_TIME_ZONE) == PackageManager.PERMISSION_GRANTED;
    }
}
