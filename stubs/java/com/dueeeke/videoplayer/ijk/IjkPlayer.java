package com.dueeeke.videoplayer.ijk;

import android.content.Context;

import com.dueeeke.videoplayer.player.AbstractPlayer;
import com.tencent.rtmp.StubPlayback;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

// Stand-in for DKPlayer's ijk player (not served). start() checks the source (see StubPlayback);
// a readable source plays on without end, as a live stream does; an unreadable one stops.
public class IjkPlayer extends AbstractPlayer {
    protected IjkMediaPlayer mMediaPlayer = new IjkMediaPlayer();
    private String path;

    private final StubPlayback playback = new StubPlayback(new StubPlayback.Callback() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onEnded() {
            playback.resume();
        }

        @Override
        public void onFailed() {
        }
    });

    public IjkPlayer(Context context) {
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    @Override
    public void start() {
        playback.play(path);
    }

    @Override
    public void release() {
        playback.stop();
    }

    @Override
    public boolean isPlaying() {
        return playback.isPlaying();
    }
}
