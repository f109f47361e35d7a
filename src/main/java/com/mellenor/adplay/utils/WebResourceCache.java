/*
 * Serves image and font files from one fixed host through a disk cache, returning WebView
 * WebResourceResponse objects backed by cached files. load accepts only URLs whose host and
 * extension qualify, answers hits from disk, and otherwise calls fetchAndCache, which downloads
 * under a lock with up to three attempts into a temp file and renames it into place. Each hit or
 * store resets the file's modification time, and cleanupIfNeeded deletes the oldest files once the
 * folder passes 300 MiB, so eviction follows recent use. A refused URL or any failure yields null
 * instead of a response.
 */
package com.mellenor.adplay.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class WebResourceCache {

    private static final String TAG = "WebResourceCache";
    /**
     * 300 × 1024 × 1024 = 314,572,800 bytes, summed over finished files only.
     */
    private static final long MAX_CACHE_SIZE = 300L * 1024L * 1024L;
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * Counts retries after the first try, so a fetch makes at most three attempts.
     */
    private static final int MAX_DOWNLOAD_RETRY_COUNT = 2;
    /**
     * Pause before the second and third attempt; the index is clamped, so any further attempt
     * would reuse the last value.
     */
    private static final long[] RETRY_DELAYS_MS = {300L, 900L};
    private static final Set<String> CACHEABLE_EXTENSIONS = new HashSet<String>(Arrays.asList("jpg",
            "jpeg", "png", "gif", "webp", "bmp", "svg", "ico", "woff", "woff2", "ttf", "otf", "eot"));

    private final File cacheDir;

    /**
     * Falls back to the internal cache directory when getExternalCacheDir returns null.
     */
    public WebResourceCache(Context context) {
        final File externalCacheDir = context.getExternalCacheDir();
        final File baseDir = externalCacheDir != null ? externalCacheDir : context.getCacheDir();
        this.cacheDir = new File(baseDir, "web_resource_cache");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
    }

    /**
     * Only User-Agent and Accept are taken from headers for a download. The returned response
     * holds an open FileInputStream on the cache file.
     */
    public WebResourceResponse load(String url, Map<String, String> headers) {
        if (!shouldCache(url)) {
            return null;
        }

        try {
            final File cacheFile = getCacheFile(url);
            // The MIME type comes from the URL path alone here; a fresh download may replace it
            // with the server's Content-Type.
            final String mimeType = getMimeType(url, null);
            if (cacheFile.exists() && cacheFile.length() > 0) {
                // Touching the time on each hit is what makes cleanupIfNeeded evict the least
                // recently used files first.
                cacheFile.setLastModified(System.currentTimeMillis());
                LogUtil.info(TAG, "hit url={}", url);
                return buildResponse(mimeType, new FileInputStream(cacheFile));
            }
            return fetchAndCache(url, headers, cacheFile, mimeType);
        } catch (Exception e) {
            LogUtil.error(TAG, e, "load cache error url={}", url);
        }
        return null;
    }

    /**
     * Worked example: a URL on the fixed host with path /img/Logo.PNG gives extension png and is
     * cached; the same path on another host, or a .js file, returns false, as does any parse
     * error.
     */
    private boolean shouldCache(String url) {
        try {
            final Uri uri = Uri.parse(url);
            final String host = uri.getHost();
            if (host == null || !"cdn.example".equalsIgnoreCase(host)) {
                return false;
            }
            final String ext = getExtension(uri.getPath());
            return CACHEABLE_EXTENSIONS.contains(ext);
        } catch (Exception ignore) {
            return false;
        }
    }

    private File getCacheFile(String url) {
        final String ext = getExtension(Uri.parse(url).getPath());
        final String fileName;
        // Example: a .woff2 URL maps to 32 hex digits plus .woff2, so the name stays unique per
        // URL and keeps its type.
        final String md5 = md5(url);
        if (ext.length() > 0) {
            fileName = md5 + "." + ext;
        } else {
            fileName = md5;
        }
        return new File(cacheDir, fileName);
    }

    private WebResourceResponse fetchAndCache(String url, Map<String, String> headers, File cacheFile,
                                              String mimeType) {
        // One lock per instance serialises every download for any URL; the repeat check lets a
        // thread that waited on the lock reuse a file another thread just stored. Retry sleeps
        // happen inside the lock, so other fetches wait through them.
        synchronized (this) {
            if (cacheFile.exists()
                    && cacheFile.length() > 0) {
                try {
                    cacheFile.setLastModified(System.currentTimeMillis());
                    return buildResponse(mimeType, new FileInputStream(cacheFile));
                } catch (Exception e) {
                    // If the cached file cannot be opened, control falls through and downloads it
                    // again.
                    LogUtil.error(TAG, e, "read cached file error url={}", url);
                }
            }
            // The temp name is fixed per URL, which holds up because the lock keeps two writers of
            // the same URL apart.
            final File tempFile = new File(cacheFile.getAbsolutePath() + ".tmp");
            for (int attempt = 0; attempt <= MAX_DOWNLOAD_RETRY_COUNT; attempt++) {
                HttpURLConnection connection = null;
                InputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
                    connection.setReadTimeout(READ_TIMEOUT_MS);
                    connection.setUseCaches(true);
                    connection.setInstanceFollowRedirects(true);
                    connection.setRequestMethod("GET");
                    // Only these two headers are copied; all other request headers are dropped.
                    if (headers != null) {
                        final String ua = headers.get("User-Agent");
                        if (ua != null && ua.length() > 0) {
                            connection.setRequestProperty("User-Agent", ua);
                        }
                        final String accept = headers.get("Accept");
                        if (accept != null && accept.length() > 0) {
                            connection.setRequestProperty("Accept", accept);
                        }
                    }

                    final int code = connection.getResponseCode();
                    if (code < 200 || code >= 300) {
                        LogUtil.info(TAG, "skip response code={} attempt={} url={}", code, attempt + 1, url);
                        // Only 408, 429 and 5xx count as temporary; any other non-2xx code, such
                        // as 404, gives up at once. Example: a 503 sleeps 300 ms after attempt 0,
                        // 900 ms after attempt 1, and returns null on attempt 2.
                        if (shouldRetryStatusCode(code) && attempt < MAX_DOWNLOAD_RETRY_COUNT) {
                            sleepBeforeRetry(attempt);
                            continue;
                        }
                        return null;
                    }

                    final String contentType = connection.getContentType();
                    // A server type such as image/png; charset=binary becomes image/png and
                    // overrides the guess from the path.
                    mimeType = getMimeType(url, contentType);
                    inputStream = connection.getInputStream();
                    outputStream = new FileOutputStream(tempFile);
                    final byte[] buffer = new byte[16 * 1024];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();

                    // Closing before the length check and rename means the file is complete on
                    // disk; nulling the references keeps finally from closing them again.
                    closeQuietly(inputStream);
                    inputStream = null;
                    closeQuietly(outputStream);
                    outputStream = null;

                    // An empty body is never cached; it counts as a failed attempt and follows the
                    // same retry rule as an exception.
                    if (tempFile.length() <= 0) {
                        tempFile.delete();
                        if (attempt < MAX_DOWNLOAD_RETRY_COUNT) {
                            sleepBeforeRetry(attempt);
                            continue;
                        }
                        return null;
                    }

                    // The old file is removed first so the rename never has to replace an existing
                    // target.
                    if (cacheFile.exists()) {
                        cacheFile.delete();
                    }
                    if (!tempFile.renameTo(cacheFile)) {
                        tempFile.delete();
                        return null;
                    }
                    // A fresh time makes the new file the last candidate for eviction in the
                    // cleanup that follows.
                    cacheFile.setLastModified(System.currentTimeMillis());
                    cleanupIfNeeded();
                    LogUtil.info(TAG, "cached url={} size={} attempt={}", url, cacheFile.length(), attempt + 1);
                    return buildResponse(mimeType, new FileInputStream(cacheFile));
                } catch (Exception e) {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    LogUtil.error(TAG, e, "fetch cache error attempt={} url={}", attempt + 1, url);
                    if (attempt < MAX_DOWNLOAD_RETRY_COUNT) {
                        sleepBeforeRetry(attempt);
                        continue;
                    }
                    return null;
                } finally {
                    // Also runs on continue, so each attempt's connection and streams are released
                    // before the next one starts.
                    closeQuietly(inputStream);
                    closeQuietly(outputStream);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
            // The loop returns on every path of its last attempt, so this line only completes the
            // method.
            return null;
        }
    }

    /**
     * Attempt 0 waits 300 ms and attempt 1 waits 900 ms. On interrupt the flag is restored; a
     * later sleep then throws at once, so remaining retries run without delay.
     */
    private void sleepBeforeRetry(int attempt) {
        try {
            final long delay = RETRY_DELAYS_MS[Math.min(attempt, RETRY_DELAYS_MS.length - 1)];
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean shouldRetryStatusCode(int code) {
        return code == 408 || code == 429 || code >= 500;
    }

    /**
     * Order: the server's Content-Type without parameters, then the platform's name-based guess,
     * then a small table for SVG and font extensions, then application/octet-stream. A leading ;
     * gives index 0, so the whole trimmed value is kept.
     */
    private String getMimeType(String url, String contentType) {
        if (contentType != null && contentType.length() > 0) {
            final int index = contentType.indexOf(";");
            return index > 0 ? contentType.substring(0, index).trim() : contentType.trim();
        }

        final String mime = URLConnection.guessContentTypeFromName(Uri.parse(url).getPath());
        if (mime != null && mime.length() > 0) {
            return mime;
        }

        final String ext = getExtension(Uri.parse(url).getPath());
        if ("svg".equals(ext)) {
            return "image/svg+xml";
        }
        if ("woff".equals(ext)) {
            return "font/woff";
        }
        if ("woff2".equals(ext)) {
            return "font/woff2";
        }
        if ("ttf".equals(ext)) {
            return "font/ttf";
        }
        if ("otf".equals(ext)) {
            return "font/otf";
        }
        return "application/octet-stream";
    }

    private WebResourceResponse buildResponse(String mimeType, InputStream inputStream) {
        // UTF-8 is given only for text types and SVG, whose XML is text; images and fonts get a
        // null encoding.
        final String encoding = mimeType != null && (mimeType.startsWith("text/") || mimeType.contains("svg"))
                ? "UTF-8" : null;
        // From API 21 the full constructor adds status 200 and headers: a max-age of 31,536,000
        // seconds, one year, and an open Access-Control-Allow-Origin so pages of any origin can
        // use the files. Older versions get the three-argument response without headers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Map<String, String> headers = new HashMap<String, String>();
            headers.put("Cache-Control", "public, max-age=31536000");
            headers.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse(mimeType, encoding, 200, "OK", headers, inputStream);
        }
        return new WebResourceResponse(mimeType, encoding, inputStream);
    }

    /**
     * Accepts null so finally blocks can pass streams that were never opened or were already
     * nulled; close errors are dropped.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignore) {
        }
    }

    /**
     * Called under the fetch lock right after a store. Worked example: 320 MiB of finished files
     * sorted oldest first; deletion stops once the total is at or below 300 MiB, so a 25 MiB
     * oldest file alone brings it to 295 MiB. Directories and .tmp files are skipped in both the
     * sum and the deletions.
     */
    private void cleanupIfNeeded() {
        try {
            final File[] files = cacheDir.listFiles();
            if (files == null || files.length == 0) {
                return;
            }
            long totalSize = 0;
            for (File file : files) {
                if (file.isFile() && !file.getName().endsWith(".tmp")) {
                    totalSize += file.length();
                }
            }
            if (totalSize <= MAX_CACHE_SIZE) {
                return;
            }
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File o1, File o2) {
                    return Long.compare(o1.lastModified(), o2.lastModified());
                }
            });
            for (File file : files) {
                if (totalSize <= MAX_CACHE_SIZE) {
                    break;
                }
                if (!file.isFile() || file.getName().endsWith(".tmp")) {
                    continue;
                }
                final long len = file.length();
                if (file.delete()) {
                    totalSize -= len;
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e, "cleanup error");
        }
    }

    private String getExtension(String path) {
        if (path == null) {
            return "";
        }
        // Uri.getPath already drops the query, so this cut matters only when the decoded path
        // itself holds a ?, as from an encoded %3F.
        int q = path.indexOf("?");
        if (q >= 0) {
            path = path.substring(0, q);
        }
        // Worked example: /a/b.tar.GZ gives gz, while /font. and /file give an empty string. The
        // last dot anywhere in the path is used, so /v1.2/file yields 2/file, which matches no
        // cacheable extension.
        final int dot = path.lastIndexOf(".");
        if (dot < 0 || dot == path.length() - 1) {
            return "";
        }
        return path.substring(dot + 1).toLowerCase();
    }

    private String md5(String str) {
        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            final byte[] digest = md.digest(str.getBytes("UTF-8"));
            final StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (Exception ignore) {
            // The fallback is the decimal String.hashCode, which different URLs can share.
            return String.valueOf(str.hashCode());
        }
    }
}
