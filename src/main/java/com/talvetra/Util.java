/*
 * Holds logging wrappers, a reader for the app's manifest meta-data, and the reading and writing
 * of one session file at the root of external storage. The session file is passed whole as one
 * string: it is read back through PayConfigFetcher.readStream and rewritten in full on each save.
 * I/O errors are logged and turned into null or no write rather than thrown.
 */
package com.talvetra;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

    // one file for all the games on the phone, each keeping its session id under its own key
    private static final String sessionFileName = ".paysession";

    public static void debugi(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debuge(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static String getMetaValue(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Any meta-data value, string, number or boolean, comes back through toString(). A
            // name that is not present, or no meta-data at all, gives null.
            if (metaData != null && metaData.get(name) != null) {
                return metaData.get(name).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            debuge("Util", e.toString());
        }
        return null;
    }

    private static File sessionFile() {
        return new File(Environment.getExternalStorageDirectory(), sessionFileName);
    }

    public static String readSessionInfo() {
        File file = sessionFile();
        // Before any save there is no file, and that gives null without a log line.
        if (!file.exists()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            return PayConfigFetcher.readStream(in);
        } catch (IOException e) {
            debuge("Util", e.toString());
            return null;
        }
    }

    public static void saveSessionInfo(String info) {
        // FileOutputStream truncates the file, so each save replaces the content for all games. A
        // caller that leaves out another game's key loses that key.
        try (FileOutputStream out = new FileOutputStream(sessionFile())) {
            // The text is written as UTF-8. A null info throws here, outside the IOException
            // catch.
            out.write(info.getBytes("UTF-8"));
        } catch (IOException e) {
            debuge("Util", e.toString());
        }
    }
}
