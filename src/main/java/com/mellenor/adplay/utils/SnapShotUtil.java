/*
 * Maps a video URL to a JPEG path in the app's cache directory and writes bitmaps to such paths.
 */
package com.mellenor.adplay.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 视频封面截图：每个地址一个 jpg 文件
 */
public class SnapShotUtil {

    private static final String TAG = "SnapShotUtil";

    public static String getSnapFileName(Context context, String url) {
        // The file name is Md5Util.md5 of the URL plus .jpg, so the same URL string always gives
        // the same path.
        return new File(context.getCacheDir(), Md5Util.md5(url) + ".jpg").getAbsolutePath();
    }

    public static void saveBitmapAsJpg(Bitmap bitmap, String path) {
        // An existing file at the path is overwritten, and try-with-resources closes the stream
        // even when compress fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // JPEG at quality 90 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            LogUtil.info(TAG, "snapshot saved path={}", path);
        } catch (IOException e) {
            LogUtil.error(TAG, e, "saveBitmapAsJpg error path={}", path);
        }
    }
}
