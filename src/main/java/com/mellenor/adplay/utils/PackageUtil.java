/*
 * Reads this app's version name and its manifest channel meta-data through the package manager,
 * returning an empty string when the package lookup fails.
 */
package com.mellenor.adplay.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class PackageUtil {

    private static final String TAG = "PackageUtil";
    private static final String CHANNEL_KEY = "CHANNEL";

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, e, "getVersionName error");
            return "";
        }
    }

    /**
     * 清单 application 下 meta-data CHANNEL 的渠道编码
     */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the application declares no meta-data, and get returns null
            // for a missing key; both give "".
            Object channel = info.metaData == null ? null : info.metaData.get(CHANNEL_KEY);
            // toString also covers non-string meta-data, e.g. a value declared as a number comes
            // back as its digits.
            return channel == null ? "" : channel.toString();
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, e, "getChannelName error");
            return "";
        }
    }
}
