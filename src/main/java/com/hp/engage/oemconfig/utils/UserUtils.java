/*
 * Thin wrappers over UserManager queries about the calling user.
 */
package com.hp.engage.oemconfig.utils;

import android.content.Context;
import android.os.UserManager;

public class UserUtils {
    public static String getUserName(Context context) {
        return ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserName();
    }

    public static boolean isPrimaryUser(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        userManager.getUserName();
        // Reports whether the calling user is the system user.
        return userManager.isSystemUser();
    }

    public static boolean isManagedProfile(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager.isManagedProfile();
    }

    public static boolean isUserUnlocked(Context context) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        // Returns false after boot until the user first unlocks, and until then only
        // device-protected storage can be used.
        return userManager.isUserUnlocked();
    }
}
