package com.dueeeke.videoplayer.player;

import android.content.Context;
import android.widget.FrameLayout;

// Stand-in for DKPlayer (not served): the video view, a plain FrameLayout. start() makes the
// player through the factory and plays the URL; release() stops it.
public class VideoView<P extends AbstractPlayer> extends FrameLayout {
    private PlayerFactory<P> playerFactory;
    private String url;
    protected P mMediaPlayer;

    public VideoView(Context context) {
        super(context);
    }

    public void setPlayerFactory(PlayerFactory<P> playerFactory) {
        this.playerFactory = playerFactory;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void start() {
        release();
        mMediaPlayer = playerFactory.createPlayer(getContext());
        mMediaPlayer.setDataSource(url);
        mMediaPlayer.start();
    }

    public void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }
}
