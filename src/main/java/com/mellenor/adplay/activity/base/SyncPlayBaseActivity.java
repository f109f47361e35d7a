/*
 * Shared base for the master and slave sync-play screens: initSyncPlay sets up the views and reads
 * the token and program list from the launch intent, play shows one program as video or image, and
 * stopVideo and releasePlayer tear playback down. Subclasses must call initSyncPlay first in
 * onCreate, since every other member reads the fields it fills, and call releasePlayer in
 * onDestroy. The main-thread handler is shared, so releasePlayer also cancels the subclass's
 * pending callbacks.
 */
package com.mellenor.adplay.activity.base;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.R;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.utils.GlideUtil;
import com.mellenor.adplay.utils.LogUtil;

import java.util.List;

/**
 * 联屏播放主屏和从屏共用的部分：控件、启动参数、播放节目和释放播放器
 */
public abstract class SyncPlayBaseActivity extends BaseActivity {
    private static final String CDN_HOST = "http://cdn.media.example/";

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected String token;
    protected List<Program> programs;
    protected TextView syncRoleText;
    protected TextView syncInfoText;
    private ImageView imageView;
    private TXCloudVideoView videoView;
    private TXVodPlayer vodPlayer;

    /**
     * 设置布局、查找控件并读取启动参数，在子类 onCreate 中调用
     */
    protected void initSyncPlay(int layoutId, int imageViewId, int videoViewId) {
        setContentView(layoutId);
        imageView = findViewById(imageViewId);
        videoView = findViewById(videoViewId);
        syncRoleText = findViewById(R.id.syncRoleText);
        syncInfoText = findViewById(R.id.syncInfoText);
        findViewById(R.id.syncInfoOverlay).setVisibility(View.VISIBLE);

        token = getIntent().getStringExtra("token");
        // fastjson maps the programs JSON onto Program beans through the no-argument constructor
        // and the setters.
        programs = JSON.parseArray(getIntent().getStringExtra("programs"), Program.class);
        LogUtil.info(getClass().getSimpleName(), "onCreate programs={} syncPlayInfo={}", programs.size(), getIntent().getStringExtra("syncPlayInfo"));
    }

    /**
     * 视频用 TXVodPlayer 播放（listener 收播放事件），否则用 Glide 显示图片
     */
    protected void play(Program program, ITXVodPlayListener listener) {
        // Type 1 is video; every other type is loaded as an image from the same CDN path.
        if (program.getType() == 1) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            // A new player for each video; callers stop the old one first with stopVideo, as both
            // subclasses do.
            vodPlayer = new TXVodPlayer(this);
            vodPlayer.setLoop(false);
            vodPlayer.setAutoPlay(true);
            vodPlayer.setPlayerView(videoView);
            vodPlayer.setVodListener(listener);
            vodPlayer.startPlay(MellenorApplication.getProxy().getPlayUrl(CDN_HOST + program.getUrl()));
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(this).load(CDN_HOST + program.getUrl()).apply(GlideUtil.createMainImageOptions(this)).into(imageView);
        }
    }

    protected void stopVideo() {
        if (vodPlayer != null) {
            // The listener is detached before stopping, so events from the stopped player no
            // longer reach the old listener, which on the master would advance the playlist.
            vodPlayer.setVodListener(null);
            vodPlayer.stopPlay(true);
            vodPlayer = null;
        }
    }

    /**
     * 在子类 onDestroy 中调用
     */
    protected void releasePlayer() {
        // Passing null removes every pending runnable and message on the shared handler.
        handler.removeCallbacksAndMessages(null);
        stopVideo();
        videoView.onDestroy();
    }
}
