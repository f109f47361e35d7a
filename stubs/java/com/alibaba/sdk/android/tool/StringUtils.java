package com.alibaba.sdk.android.tool;

// Stand-in for the Alibaba SDK tool class (not served): the string check the app uses.
public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
