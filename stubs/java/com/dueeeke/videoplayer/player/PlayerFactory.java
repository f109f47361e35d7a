package com.dueeeke.videoplayer.player;

import android.content.Context;

// Stand-in for DKPlayer (not served): makes the player of a VideoView.
public abstract class PlayerFactory<P extends AbstractPlayer> {

    public abstract P createPlayer(Context context);
}
