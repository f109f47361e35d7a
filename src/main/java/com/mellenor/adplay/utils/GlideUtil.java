/*
 * Builds Glide RequestOptions for the player's kinds of image. Every option set decodes as
 * ARGB_8888 and fits center; they differ in disk cache strategy, target size and memory caching.
 * Main images skip the memory cache unless the device has at least 3 GB of RAM, which is measured
 * once and then kept.
 */
package com.mellenor.adplay.utils;

import android.app.ActivityManager;
import android.content.Context;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class GlideUtil {

    /**
     * Null until the first check, then kept for the life of the process.
     */
    private static Boolean sIsHighMemDevice;

    /**
     * 检测是否为高内存设备（RAM >= 3GB）
     */
    public static boolean isHighMemDevice(Context context) {
        if (sIsHighMemDevice == null) {
            try {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(info);
                // Converts bytes to MiB by integer division. Example: 4,000,000,000 bytes gives
                // 3814, which is high memory. 2,900,000,000 bytes gives 2765, which is not.
                long totalMb = info.totalMem / (1024L * 1024L);
                sIsHighMemDevice = totalMb >= 3072L;
                LogUtil.info("GlideUtil", "Device RAM={}MB, isHighMemDevice={}", totalMb, sIsHighMemDevice);
            } catch (Exception e) {
                // Any failure counts as low memory, and because the result is stored, the check is
                // not retried.
                sIsHighMemDevice = false;
            }
        }
        return sIsHighMemDevice;
    }

    /**
     * 主图片 RequestOptions：根据设备内存决定是否缓存到内存
     */
    public static RequestOptions createMainImageOptions(Context context) {
        boolean isHighMem = isHighMemDevice(context);
        // DATA keeps only the source on disk. On low-memory devices, decoded bitmaps are also kept
        // out of the memory cache.
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .skipMemoryCache(!isHighMem)
                .fitCenter();
    }

    /**
     * 浮窗图片 RequestOptions：按指定大小加载并允许缓存到内存
     */
    public static RequestOptions createFloatImageOptions(int sizePx) {
        // ALL stores both the source and the result resized to the fixed override size.
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(sizePx, sizePx)
                .skipMemoryCache(false)
                .fitCenter();
    }

    /**
     * 全屏图片 RequestOptions：按屏幕宽高加载
     */
    public static RequestOptions createRequestOptions(int width, int height) {
        // Memory caching is left at Glide's default here.
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .override(width, height)
                .fitCenter();
    }

    /**
     * 预加载 RequestOptions
     */
    public static RequestOptions createPreloadOptions() {
        // Keeps the fetched source on disk and keeps the preloaded bitmap out of the memory cache.
        return new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .format(DecodeFormat.PREFER_ARGB_8888)
                .skipMemoryCache(true)
                .fitCenter();
    }
}
