/*
 * Binds one carousel item to an Aliyun player that draws into the item's SurfaceView, with an
 * image cover that can be laid over it. loadVideo builds a player, wires the caller's listeners,
 * hooks the player to the surface through a SurfaceHolder callback and prepares the proxied stream
 * with autoplay on. loadCover and hideCover show or remove the still image, and release stops the
 * player and detaches the callback.
 */
package com.mellenor.adplay.activity.carousel.holder;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.source.UrlSource;
import com.bumptech.glide.Glide;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.utils.ConfigUtil;

public class AliVideoViewHolder extends RecyclerView.ViewHolder {
    public static final int PLAY_EVENT_COMPLETION = 6;
    public static final int PLAY_EVENT_ERROR = 7;
    private static String TAG = "AliVideoViewHolder";
    private SurfaceView surfaceView;
    public AliPlayer aliPlayer;
    public ImageView coverImageView;
    private SurfaceHolder.Callback surfaceCallback;

    public AliVideoViewHolder(View itemView) {
        super(itemView);
        coverImageView = itemView.findViewById(R.id.aliCoverImage);
        surfaceView = itemView.findViewById(R.id.aliVideoView);
    }

    /**
     * Each call makes a new player and stores it in aliPlayer; the surface callback reads that
     * field when a surface event fires, so it drives whichever player was created last.
     */
    public void loadVideo(Context context, String url, IPlayer.OnStateChangedListener stateChangedListener, IPlayer.OnRenderingStartListener renderingStartListener) {
        aliPlayer = AliPlayerFactory.createAliPlayer(context);
        aliPlayer.enableHardwareDecoder(true);
        // Full-screen config crops the video to fill the view; otherwise the whole frame is shown,
        // letterboxed as needed.
        if (ConfigUtil.isVideoFullScreen()) {//强制为全屏播放
            aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FILL);
        } else {
            aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
        }
        // With autoplay on, playback begins once prepare finishes.
        aliPlayer.setAutoPlay(true);
        aliPlayer.setOnRenderingStartListener(renderingStartListener);
        aliPlayer.setOnStateChangedListener(stateChangedListener);
        // The player renders only after the surface exists. Clearing it on destroy stops it from
        // drawing into a freed surface. The callback of an earlier call is replaced, not kept.
        if (surfaceCallback != null) {
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
        surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                aliPlayer.setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                aliPlayer.surfaceChanged();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                aliPlayer.setSurface(null);
            }
        };
        surfaceView.getHolder().addCallback(surfaceCallback);
        UrlSource urlSource = new UrlSource();
        // The stored path is appended to the CDN base, then passed through the application proxy,
        // which returns the address the player opens.
        url = MellenorApplication.getProxy().getPlayUrl("http://cdn.media.example/" + url);
        urlSource.setUri(url);
        aliPlayer.setDataSource(urlSource);
        aliPlayer.prepare();
    }

    public void loadCover(Context context, String url) {
        // Shows the cover and raises it above the video surface, so it hides the player until
        // hideCover runs.
        if (coverImageView.getVisibility() != View.VISIBLE) {
            coverImageView.setVisibility(View.VISIBLE);
        }
        Glide.with(context)
                .load(url)
                .into(coverImageView);
        coverImageView.bringToFront();
    }

    public void hideCover() {
        if (coverImageView.getVisibility() != View.GONE) {
            coverImageView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if loadVideo never ran; otherwise stops and frees the player and unhooks the
     * surface callback so later surface events no longer reach it.
     */
    public void release() {
        if (aliPlayer != null) {
            aliPlayer.stop();
            aliPlayer.release();
            surfaceView.getHolder().removeCallback(surfaceCallback);
        }
    }


}
