/*
 * Subclasses IjkPlayer so callers can set raw player options by category, name and string or long
 * value.
 */
package com.mellenor.adplay.activity.views.fragments.live;

import android.content.Context;

import com.dueeeke.videoplayer.ijk.IjkPlayer;

public class LivePlayer extends IjkPlayer {
    public LivePlayer(Context context) {
        super(context);
    }

    /**
     * Passes the option unchanged to the inherited mMediaPlayer, so that object must already
     * exist.
     */
    public void setOption(int category, String name, String value){
        mMediaPlayer.setOption(category,name,value);
    }
    public void setOption(int category, String name, long value){
        mMediaPlayer.setOption(category,name,value);
    }
}
