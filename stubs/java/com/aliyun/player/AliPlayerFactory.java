package com.aliyun.player;

import android.content.Context;

// Stand-in for the Ali player SDK (not served): makes the stand-in player.
public class AliPlayerFactory {

    public static AliPlayer createAliPlayer(Context context) {
        return new AliPlayer();
    }
}
