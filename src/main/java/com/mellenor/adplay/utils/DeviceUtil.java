/*
 * Device details for the app: a stable ID from ANDROID_ID or a stored random fallback, build brand
 * and model, and the saved orientation setting. Orientation codes 1 to 4 map to Android screen
 * orientation constants.
 */
package com.mellenor.adplay.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;

import com.mellenor.adplay.components.Constants;

import java.util.UUID;

public class DeviceUtil {

    private static final String DEVICE_ID = "device_id";

    /**
     * 设备的稳定编号：ANDROID_ID，取不到时用保存下来的随机 UUID
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Both null and an empty ANDROID_ID fall through to the stored fallback.
        if (androidId != null && !"".equals(androidId)) {
            return androidId;
        }
        String deviceId = SpUtil.get(context, DEVICE_ID);
        // A fallback ID is generated only when none is stored, so later calls return the saved
        // one.
        if ("".equals(deviceId)) {
            // Removing the dashes leaves 32 hex characters.
            deviceId = UUID.randomUUID().toString().replace("-", "");
            SpUtil.set(context, DEVICE_ID, deviceId);
        }
        return deviceId;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * 已保存的屏幕方向设置，没有时为 0
     */
    public static int getScreenOrientation(Context context) {
        try {
            // An empty, null or non-numeric value makes parseInt throw NumberFormatException, so
            // all of them give 0.
            return Integer.parseInt(SpUtil.get(context, Constants.SCREEN_ORIENTATION_SETTING));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 1 横屏 2 竖屏 3 反向竖屏 4 反向横屏
     */
    public static int getScreenOrientationByConfig(int config) {
        switch (config) {
            case 2:
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            case 3:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            case 4:
                return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            // Any other value, including 1 and the 0 of an unset setting, maps to landscape.
            default:
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
    }
}
