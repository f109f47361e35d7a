package com.dueeeke.videoplayer.player;

// Stand-in for DKPlayer (not served): the player that VideoView drives.
public abstract class AbstractPlayer {

    public abstract void setDataSource(String path);

    public abstract void start();

    public abstract void release();

    public abstract boolean isPlaying();
}
