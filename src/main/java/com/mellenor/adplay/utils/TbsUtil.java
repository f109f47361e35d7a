/*
 * Starts X5 environment initialisation at most once per process and logs its two completion
 * callbacks.
 */
package com.mellenor.adplay.utils;

import android.content.Context;

import com.tencent.smtt.sdk.QbSdk;

/**
 * 腾讯 X5 内核初始化，只做一次
 */
public class TbsUtil {

    private static final String TAG = "TbsUtil";
    /**
     * Read and written only inside the synchronized init, which guards it with the class lock.
     */
    private static boolean initialized = false;

    public static synchronized void init(Context context) {
        if (initialized) {
            return;
        }
        // Set before the SDK call, so later calls return early even if this initialisation fails
        // or has not finished.
        initialized = true;
        // The application context is passed so the SDK does not keep a reference to the caller's
        // Activity.
        QbSdk.initX5Environment(context.getApplicationContext(), new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
                LogUtil.info(TAG, "X5 core init finished");
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                LogUtil.info(TAG, "X5 view init finished isX5={}", isX5);
            }
        });
    }
}
