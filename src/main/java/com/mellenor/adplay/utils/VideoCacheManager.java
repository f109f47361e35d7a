/*
 * Caches remote videos as files in a video_cache folder under the app's external cache directory,
 * each named by the MD5 hex of its URL, and hands back either that file's path or the original URL
 * for playback. A download is first submitted to a small thread pool, which checks the cache and
 * then starts an asynchronous OkHttp call. The body streams into a temp file that is renamed to
 * the final name only after a full copy. Results go back to the caller on the main thread, and
 * each successful rename queues a cleanup pass that deletes the oldest finished files until the
 * count and size limits both hold.
 */
package com.mellenor.adplay.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 视频缓存管理器 统一管理视频的缓存下载、缓存清理和本地缓存播放
 */
public class VideoCacheManager {

    private static final String TAG = "VideoCacheManager";
    /**
     * Single shared instance, created lazily under the class lock in getInstance.
     */
    private static VideoCacheManager instance;

    /**
     * Holds both finished files and in-progress temp files; cleanupCache tells them apart by the
     * .tmp suffix.
     */
    private final File cacheDir;
    /**
     * Built with a 30-second connect timeout and zero read and write timeouts, which OkHttp treats
     * as no limit, so a long video transfer is never cut off by a timeout.
     */
    private final OkHttpClient okHttpClient;
    /**
     * Two core threads, up to five, and a queue of 20: extra threads start only once the queue is
     * full, and when five threads are busy and 20 tasks wait, CallerRunsPolicy runs the next task
     * on the calling thread instead of rejecting it.
     */
    private final ExecutorService executorService;
    /**
     * Bound to the main looper, so every DownloadCallback method runs on the main thread, in the
     * order the notify methods posted it.
     */
    private final Handler mainHandler;

    // 最大缓存大小：1G
    private long maxCacheSize = 1024 * 1024 * 1024;
    // 最大缓存文件数量
    private int maxCacheFiles = 500;

    /**
     * Runs once, from getInstance, with the application context. The result of mkdirs is not
     * checked, so a folder that could not be made shows up later as a failing temp file creation
     * or an empty listing.
     */
    private VideoCacheManager(Context context) {
        // 使用外部缓存目录
        cacheDir = new File(context.getExternalCacheDir(), "video_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // 初始化 OkHttpClient，配置超时时间
        this.okHttpClient = new OkHttpClient.Builder().connectTimeout(30,
                TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).writeTimeout(0, TimeUnit.SECONDS).build();

        // 初始化线程池，核心线程2个，最多5个
        this.executorService = new ThreadPoolExecutor(2, 5, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(
                20), new ThreadPoolExecutor.CallerRunsPolicy());

        this.mainHandler = new Handler(Looper.getMainLooper());
        LogUtil.info(TAG, "VideoCacheManager initialized, cacheDir=" + cacheDir.getAbsolutePath());
    }

    /**
     * Synchronized so two threads cannot both build an instance. Only the first caller's context
     * is used; later calls return the same object whatever context they pass.
     */
    public static synchronized VideoCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new VideoCacheManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 判断视频是否已缓存
     */
    public boolean isCached(String url) {
        // No index of cached URLs is kept; the file system is the only record, and the MD5 name is
        // recomputed on each call.
        File cacheFile = getCacheFile(url);
        // A zero-length file counts as not cached. A file gets its final name only through the
        // rename after a full copy, so partial downloads stay under names ending in ".tmp".
        boolean cached = cacheFile.exists() && cacheFile.length() > 0;
        LogUtil.info(TAG, "isCached url=" + url + " cached=" + cached);
        return cached;
    }

    /**
     * 获取播放用的URL（优先返回本地缓存路径，如果没有缓存返回原始URL）
     */
    public String getPlayUrl(String originalUrl) {
        // Returns a plain absolute file path, not a file: URI, when the file exists with content;
        // otherwise the URL passes through unchanged and nothing is downloaded here.
        if (isCached(originalUrl)) {
            File cacheFile = getCacheFile(originalUrl);
            String path = cacheFile.getAbsolutePath();
            LogUtil.info(TAG, "getPlayUrl using cached file: " + path);
            return path;
        }
        LogUtil.info(TAG, "getPlayUrl using original url: " + originalUrl);
        return originalUrl;
    }

    /**
     * 下载视频并缓存
     */
    public void downloadAndCache(final String url, final DownloadCallback callback) {
        // The pool task only checks the cache and enqueues the request; the transfer itself runs
        // on OkHttp's own dispatcher threads, so pool threads are freed quickly.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LogUtil.info(TAG, "downloadAndCache start url=" + url);

                    // 如果已经缓存，直接返回成功
                    if (isCached(url)) {
                        LogUtil.info(TAG, "downloadAndCache already cached url=" + url);
                        // An already cached URL reports success at once, with no progress calls.
                        notifySuccess(callback);
                        return;
                    }

                    // The temp file's .tmp suffix keeps it out of cleanupCache's counts and
                    // deletions while the transfer runs.
                    final File cacheFile = getCacheFile(url);
                    // Each transfer writes its own temp file, so two downloads of one URL never
                    // write into the same file.
                    final File tempFile = File.createTempFile(cacheFile.getName(), ".tmp", cacheDir);

                    // 构建请求
                    Request request = new Request.Builder().url(url).build();

                    // 异步下载
                    okHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // Connection-level failures land here; the temp file created earlier
                            // is still empty and is removed before one failure callback is posted.
                            LogUtil.error(TAG, e, "downloadAndCache failed url=" + url);
                            // 删除临时文件
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            notifyFailure(callback);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx status ends the transfer before any body is read; closing
                            // the response releases the connection.
                            if (!response.isSuccessful()) {
                                LogUtil.error(TAG, "downloadAndCache response not successful code="
                                        + response.code());
                                response.close();
                                tempFile.delete();
                                notifyFailure(callback);
                                return;
                            }

                            InputStream is = null;
                            FileOutputStream fos = null;
                            try {
                                is = response.body().byteStream();
                                fos = new FileOutputStream(tempFile);

                                // contentLength is -1 when the server sends no length, which turns
                                // progress reporting off for the whole transfer.
                                long contentLength = response.body().contentLength();
                                long downloadedSize = 0;
                                byte[] buffer = new byte[64 * 1024]; // 64KB buffer
                                int bytesRead;
                                int lastProgress = 0;

                                while ((bytesRead = is.read(buffer)) != -1) {
                                    fos.write(buffer, 0, bytesRead);
                                    downloadedSize += bytesRead;

                                    // 每下载10%通知一次进度
                                    if (contentLength > 0) {
                                        // Worked example: contentLength 1,000,000 with full
                                        // 65,536-byte reads; after the second read downloadedSize
                                        // is 131,072, progress is 13, and 13 - 0 >= 10 triggers a
                                        // report, so the next report needs at least 23.
                                        // Multiplying the long size by 100 before dividing keeps
                                        // whole-percent precision.
                                        int progress = (int) (downloadedSize * 100 / contentLength);
                                        if (progress - lastProgress >= 10) {
                                            lastProgress = progress;
                                            notifyProgress(callback, progress);
                                        }
                                    }
                                }

                                fos.flush();

                                // 下载完成，将临时文件重命名为最终文件
                                if (tempFile.renameTo(cacheFile)) {
                                    LogUtil.info(TAG, "downloadAndCache success url=" + url
                                            + " size=" + cacheFile.length());
                                    // Success is posted before cleanup, and cleanup is itself
                                    // queued on the pool, so the callback does not wait for the
                                    // directory scan.
                                    notifySuccess(callback);
                                    // 下载完成后检查缓存是否超过限制，超过则清理
                                    cleanupCache();
                                } else {
                                    LogUtil.error(TAG, "downloadAndCache rename failed");
                                    notifyFailure(callback);
                                }
                            } catch (Exception e) {
                                // Any read or write error, including a stream dropped mid-body,
                                // deletes the partial temp file so it never becomes a cached
                                // entry.
                                LogUtil.error(TAG, e, "downloadAndCache write file error");
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                                notifyFailure(callback);
                            } finally {
                                // Closing the body stream also releases the OkHttp response; both
                                // closes run on every path, and their errors are dropped because
                                // the outcome has already been posted.
                                if (is != null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when createTempFile throws or the URL cannot be turned into a
                    // request; no request has been sent then.
                    LogUtil.error(TAG, e, "downloadAndCache error url=" + url);
                    notifyFailure(callback);
                }
            }
        });
    }

    /**
     * 清理缓存文件
     */
    public void cleanupCache() {
        // Runs on the pool, so callers never block on the scan.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = cacheDir.listFiles();
                    if (files == null || files.length == 0) {
                        return;
                    }

                    // 统计总大小和文件列表
                    List<File> fileList = new ArrayList<File>();
                    for (File file : files) {
                        // Names ending in .tmp belong to transfers still in progress and are
                        // neither counted nor deleted.
                        if (!file.getName().endsWith(".tmp")) {
                            fileList.add(file);
                        }
                    }

                    long totalSize = 0;
                    for (File file : fileList) {
                        totalSize += file.length();
                    }
                    LogUtil.info(TAG, "cleanupCache totalFiles=" + fileList.size() + " totalSize="
                            + totalSize);

                    // 如果文件数量和大小都没超限，不需要清理
                    if (fileList.size() <= maxCacheFiles && totalSize <= maxCacheSize) {
                        // Both limits must hold to skip cleanup; exceeding either one starts
                        // deletion.
                        return;
                    }

                    // 按最后修改时间排序，最旧的在前面
                    Collections.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File f1, File f2) {
                            // Oldest modification time first. getPlayUrl does not update a file's
                            // time, so the order follows download time rather than use.
                            return Long.compare(f1.lastModified(), f2.lastModified());
                        }
                    });

                    // 从最旧的开始删除，直到符合要求
                    int deletedCount = 0;
                    for (File file : fileList) {
                        // Worked example: 503 files of 2 MB each, about 1 GB and under the size
                        // limit, against the 500-file limit; after three deletions 503 - 3 = 500
                        // and the loop stops. A single file larger than maxCacheSize is deleted
                        // too, after all older ones, because the size check still fails.
                        if (fileList.size() - deletedCount <= maxCacheFiles
                                && totalSize <= maxCacheSize) {
                            break;
                        }
                        long fileSize = file.length();
                        // If delete fails the totals stay unchanged and the loop moves on to the
                        // next newer file.
                        if (file.delete()) {
                            totalSize -= fileSize;
                            deletedCount++;
                            LogUtil.info(TAG, "cleanupCache deleted file="
                                    + file.getName() + " size=" + fileSize);
                        }
                    }

                    LogUtil.info(TAG, "cleanupCache completed deletedCount=" + deletedCount
                            + " remainingFiles=" + (fileList.size() - deletedCount)
                            + " remainingSize=" + totalSize);

                } catch (Exception e) {
                    LogUtil.error(TAG, e, "cleanupCache error");
                }
            }
        });
    }

    /**
     * 获取缓存文件路径
     */
    private File getCacheFile(String url) {
        // The same URL always maps to the same name, which is how isCached, getPlayUrl and
        // downloadAndCache agree on one file; the name carries no extension.
        String fileName = md5(url);
        return new File(cacheDir, fileName);
    }

    /**
     * 计算URL的MD5
     */
    private String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0–255 gives two lowercase hex digits per byte, 32 characters for the
                // 16-byte digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            LogUtil.error(TAG, e, "md5 error");
            // The fallback name is the decimal String.hashCode, which is shorter and can be shared
            // by different URLs.
            return String.valueOf(str.hashCode());
        }
    }

    /**
     * Each notify method ignores a null callback and otherwise posts to the main thread, so code
     * on OkHttp or pool threads never calls the callback directly.
     */
    private void notifySuccess(final DownloadCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    private void notifyFailure(final DownloadCallback callback) {
        if (callback != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure();
                }
            });
        }
    }

    /**
     * Values are whole percents up to 100, each at least 10 above the last one reported for the
     * same transfer.
     */
    private void notifyProgress(final DownloadCallback callback, int progress) {
        if (callback != null) {
            final int finalProgress = progress;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onProgress(finalProgress);
                }
            });
        }
    }

    /**
     * Implemented by the caller; every method runs on the main thread, and a transfer ends with
     * onSuccess or onFailure after zero or more onProgress calls.
     */
    public interface DownloadCallback {
        void onSuccess();

        void onFailure();

        void onProgress(int progress);
    }
}
