/*
 * Reads one string from the app's manifest meta-data, and the version code and name fixed into the
 * build.
 */
package com.zalnorex.chatbot.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.zalnorex.chatbot.BuildConfig;

public class ChatAppUtils {

    public static String getMetaData(Context context, String key) {
        try {
            // A key missing from the meta-data gives null, as Bundle.getString does.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getAPPVersionCode() {
        return BuildConfig.VERSION_CODE;
    }

    public static String getVersionName() {
        return BuildConfig.VERSION_NAME;
    }
}
