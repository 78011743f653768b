/*
 * Stand-in for the Play expansion file library's Helpers
 * (com.google.android.vending.expansion.downloader): a small working replacement of its two
 * naming calls. An expansion file is named main|patch.<version>.<package>.obb and lies in the
 * app's folder under Android/obb on the shared storage.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public final class Helpers {
    private Helpers() {
    }

    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    public static String generateSaveFileName(Context c, String fileName) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName()
                + File.separator + fileName;
    }
}
