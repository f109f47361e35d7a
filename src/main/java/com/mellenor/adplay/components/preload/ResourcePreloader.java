/*
 * Preloads each program's CDN resource on its own thread and counts completions: type 1 videos
 * through the caching proxy, types 2 and 4 images through Glide. Other types need no download. For
 * each program it posts 1501 when the resource is ready, cached or not needed, and 1502 on
 * failure. When the count reaches the list size it posts 1503. Loads finish in callbacks on other
 * threads, so run() can return before the work is done. isBusy reads the shared counter, which
 * only incrJobDone raises.
 */
package com.mellenor.adplay.components.preload;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.danikula.videocache.HttpProxyCacheServer;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.utils.GlideUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;

import java.util.List;

import okhttp3.Call;

public class ResourcePreloader extends Thread {
    private final static String TAG = "ResourcePreloader";
    private Context context;
    private List<Program> list;
    /**
     * Volatile so isBusy sees the latest count written by callback threads; the increment itself
     * happens under incrJobDone's lock.
     */
    private volatile int workDone = 0;

    public ResourcePreloader(Context context, List<Program> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public void run() {
        if (list != null) {
            LogUtil.info(TAG, "Preload total program =" + list.size());
            for (Program program : list) {
                try {
                    // workDone is the number of programs finished so far, which can lag behind the
                    // loop because loads complete asynchronously.
                    LogUtil.info(TAG, "Preloading {}/{} program =" + program.toString(), workDone, list.size());
                    preLoadResource(program);
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "Preloading {}/{} program =" + program.toString(), workDone, list.size());
                }
            }
        }
    }

    public boolean isBusy() {
        // Example: with 5 programs and 3 done this returns true; it turns false once all 5 have
        // called incrJobDone.
        boolean isBusy = workDone != list.size();
        LogUtil.info(TAG, "Preload isBusy={} Processing={}/{}", isBusy, workDone, list.size());
        return isBusy;
    }

    /**
     * Synchronized because Glide and HTTP callbacks call this from different threads, and
     * workDone++ is not atomic. The equality test posts 1503 once, exactly when the count reaches
     * the list size.
     */
    public synchronized void incrJobDone() {
        workDone++;
        if (workDone == list.size()) {
            MellenorApplication.sendMessage(1503);
            LogUtil.info(TAG, "Preload {}/{} MSG_RESOURCE_LOAD_COMPLETE", workDone, list.size());
        } else {
            LogUtil.info(TAG, "Preload incrJobDone Processing={}/{}", workDone, list.size());
        }
    }

    public void preLoadResource(final Program program) {
        // The count lives on the Program object, so it grows across repeated preloads of the same
        // object; the first call sets it to 1.
        if (program.getPreloadCount() == null) {
            program.setPreloadCount(1);
        } else {
            program.setPreloadCount(program.getPreloadCount() + 1);
        }

        // Example: the fourth preload of one program gives 4 > 3, so it is counted as done with no
        // download and no 1501 or 1502.
        if (program.getPreloadCount() > 3) {
            incrJobDone();
            return;
        }

        final String url = "http://cdn.vendor.example/" + program.getUrl();
        if (program.getType() == 1) {
            HttpProxyCacheServer proxy = MellenorApplication.getProxy();
            // An already cached video counts as ready at once without any network request.
            if (proxy.isCached(url)) {
                LogUtil.info(TAG, "Video=" + url + " cached");
                MellenorApplication.sendMessage(1501, 0L, program);
                incrJobDone();
                return;
            }
            // When Constants.ALLOW_PLAY_WITH_BUFFING is false the whole video is read through the
            // proxy url so the proxy stores it. Otherwise it is reported ready immediately without
            // downloading.
            if (!Constants.ALLOW_PLAY_WITH_BUFFING) {
                HttpUtil.openStreamAsync(proxy.getProxyUrl(url), new HttpUtil.onResponse() {
                    @Override
                    public void handleResponse(Call call, Object response) {
                        // The response is expected to be a Boolean telling whether the stream was
                        // read successfully.
                        if ((Boolean) response) {
                            LogUtil.info(TAG, "Preload video=" + url + " success cached:" + proxy.isCached(url));
                            MellenorApplication.sendMessage(1501, 0L, program);
                        } else {
                            LogUtil.info(TAG, "Preload video=" + url + " fail cached:" + proxy.isCached(url));
                            MellenorApplication.sendMessage(1502, 0L, program);
                        }
                        incrJobDone();
                    }
                }, null);
                return;
            } else {
                MellenorApplication.sendMessage(1501, 0L, program);
                incrJobDone();
                return;
            }
        } else if (program.getType() == 2 || program.getType() == 4) {
            // Sized to the screen constants. Glide keys cached results by size, so the preloaded
            // image is reused only by requests with the same options.
            RequestOptions options = GlideUtil.createRequestOptions(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            Glide.with(context).load(url).apply(options).
                    listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean b) {
                            LogUtil.error(TAG, e, "Preload image=" + url + " fail");
                            incrJobDone();
                            MellenorApplication.sendMessage(1502, 0L, program);
                            // Returning false from either listener method lets Glide carry on with
                            // its normal handling of the result.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, DataSource dataSource, boolean b) {
                            LogUtil.info(TAG, "Preload image=" + url + " success");
                            incrJobDone();
                            MellenorApplication.sendMessage(1501, 0L, program);
                            return false;
                        }
                    }).preload();
            return;
        }
        // Any other type is reported ready and counted without loading anything.
        LogUtil.info(TAG, "type not need preload =" + program.toString());
        MellenorApplication.sendMessage(1501, 0L, program);
        incrJobDone();
    }
}
