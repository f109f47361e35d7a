package com.tencent.rtmp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.rtmp.ui.TXCloudVideoView;

// Stand-in for the Tencent LiteAV player SDK (not served): the VOD player. startPlay checks the
// source (see StubPlayback) and reports through the listener on the main thread: 2003 and 2004,
// then 2006 after the play time; an unreadable source reports -2303. resume() after the end plays
// again. Decoding, render mode and mute are accepted and ignored.
public class TXVodPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITXVodPlayListener listener;
    private TXCloudVideoView playerView;
    private boolean loop;

    private final StubPlayback playback = new StubPlayback(new StubPlayback.Callback() {
        @Override
        public void onStarted() {
            report(TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME);
            report(TXLiveConstants.PLAY_EVT_PLAY_BEGIN);
        }

        @Override
        public void onEnded() {
            if (loop) {
                playback.resume();
            } else {
                report(TXLiveConstants.PLAY_EVT_PLAY_END);
            }
        }

        @Override
        public void onFailed() {
            report(TXLiveConstants.PLAY_ERR_FILE_NOT_FOUND);
        }
    });

    public TXVodPlayer(Context context) {
    }

    private void report(int event) {
        if (listener != null) {
            listener.onPlayEvent(this, event, new Bundle());
        }
    }

    public void setConfig(TXVodPlayConfig config) {
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public void setRenderMode(int mode) {
    }

    public boolean enableHardwareDecode(boolean enable) {
        return true;
    }

    public void setPlayerView(TXCloudVideoView view) {
        playerView = view;
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public void setMute(boolean mute) {
    }

    public int startPlay(String url) {
        playback.play(url);
        return 0;
    }

    public int stopPlay(boolean clearLastFrame) {
        playback.stop();
        return 0;
    }

    public void pause() {
        playback.pause();
    }

    public void resume() {
        playback.resume();
    }

    public void seek(int time) {
    }

    /** Hands back a plain bitmap of the view's size on the main thread. */
    public void snapshot(final TXLivePlayer.ITXSnapshotListener snapshotListener) {
        int width = playerView != null && playerView.getWidth() > 0 ? playerView.getWidth() : 16;
        int height = playerView != null && playerView.getHeight() > 0 ? playerView.getHeight() : 16;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        handler.post(new Runnable() {
            @Override
            public void run() {
                snapshotListener.onSnapshot(bitmap);
            }
        });
    }
}
