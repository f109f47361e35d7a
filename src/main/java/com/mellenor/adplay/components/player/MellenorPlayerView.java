/*
 * Extends TxVideoView so each playback event it handles also goes to one optional IPlayEvent
 * listener, after the superclass has processed it, with the player argument dropped.
 */
package com.mellenor.adplay.components.player;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.tencent.rtmp.TXVodPlayer;

/**
 * 业务播放器
 */

public class MellenorPlayerView extends TxVideoView {

    /**
     * Null until setiPlayEvent is called; while null, only the superclass sees events.
     */
    private IPlayEvent iPlayEvent;

    public MellenorPlayerView(Context context) {
        super(context);
    }

    public MellenorPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MellenorPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onPlayEvent(TXVodPlayer txVodPlayer, int event, Bundle bundle) {
        // The superclass runs before the listener is called.
        super.onPlayEvent(txVodPlayer, event, bundle);
        if(iPlayEvent!=null){
            iPlayEvent.onPlayEvent(event, bundle);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setiPlayEvent(IPlayEvent iPlayEvent) {
        this.iPlayEvent = iPlayEvent;
    }
}
