/*
 * Shows short toasts from any thread by posting them to a handler on the main looper.
 */
package com.mellenor.adplay.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 任意线程均可调用，在主线程显示
     */
    public static void show(final Context context, final String text) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, so the toast appears after show returns and the
                // context is kept until then.
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
