/*
 * Binds one carousel item to a Tencent VOD player that draws into a TXCloudVideoView, with an
 * image cover that can sit on top. The video view stays hidden until loadVideo creates and
 * configures a player, shows the view, attaches the caller's listener and starts the proxied
 * stream. loadCover and hideCover manage the still image, and release stops playback and destroys
 * the view.
 */
package com.mellenor.adplay.activity.carousel.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.utils.ConfigUtil;
import com.mellenor.adplay.utils.LogUtil;

public class TxVideoViewHolder extends RecyclerView.ViewHolder {
    private static String TAG = "TxVideoViewHolder";
    private TXCloudVideoView videoView;
    public TXVodPlayer videoPlayer;
    public ImageView coverImageView;

    public TxVideoViewHolder(View itemView) {
        super(itemView);
        coverImageView = itemView.findViewById(R.id.txCoverImage);
        videoView = itemView.findViewById(R.id.txVideoView);
        // The video view starts hidden, until loadVideo plays a video in it.
        videoView.setVisibility(View.GONE);
    }


    /**
     * A new player is built on every call; it plays once without looping, starts by itself, may
     * switch bitrate smoothly and is unmuted.
     */
    public void loadVideo(Context context, String url, ITXVodPlayListener listener) {
        videoPlayer = new TXVodPlayer(context);
        TXVodPlayConfig playConfig = new TXVodPlayConfig();
        playConfig.setSmoothSwitchBitrate(true);
        videoPlayer.setConfig(playConfig);
        videoPlayer.setLoop(false);
        videoPlayer.setAutoPlay(true);
        if (ConfigUtil.isVideoFullScreen()) {
            videoPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_FULL_FILL_SCREEN);
        } else {
            videoPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);
        }
        // If enabling hardware decoding throws, the error is logged and the player falls back to
        // software decoding.
        try {
            videoPlayer.enableHardwareDecode(true);
        } catch (Exception e) {
            LogUtil.error(TAG, "硬件解码失败,切换到软解");
            videoPlayer.enableHardwareDecode(false);
        }
        // The view is made visible before it is bound as the player's output.
        videoView.setVisibility(View.VISIBLE);
        videoPlayer.setPlayerView(videoView);
        videoPlayer.setVodListener(listener);
        videoPlayer.setMute(false);
        // Prefixes the stored path with the CDN base and asks the application proxy for the
        // address to play.
        url = MellenorApplication.getProxy().getPlayUrl("http://cdn.media.example/" + url);
        videoPlayer.startPlay(url);
    }

    public void loadCover(Context context, String url) {
        if (coverImageView.getVisibility() != View.VISIBLE) {
            coverImageView.setVisibility(View.VISIBLE);
        }
        Glide.with(context).load(url).into(coverImageView);
        coverImageView.bringToFront();
    }

    public void hideCover() {
        if (coverImageView.getVisibility() != View.GONE) {
            coverImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Each step is guarded, so release is harmless before loadVideo, and the view is destroyed
     * even when no player was made.
     */
    public void release() {
        if (videoPlayer != null) {
            videoPlayer.stopPlay(true);
        }
        if (videoView != null) {
            videoView.onDestroy();
        }
    }
}
