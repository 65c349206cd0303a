/*
 * Reads the game's version name and its session key from the package that the given context
 * belongs to.
 */
package com.talvetra;

import android.content.Context;
import android.content.pm.PackageManager;

public class GameInfo {

    public static String getGameVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Null means the package manager did not know the name.
            return null;
        }
    }

    /** The key of this game in the session-info JSON. */
    public static String getSessionKey(Context context) {
        return context.getPackageName();
    }
}
