package com.mellenor.adplay.components.player;

import android.os.Bundle;

public interface IPlayEvent {

    /**
     * Receives each player event code and bundle, forwarded unchanged by MellenorPlayerView.
     */
    void onPlayEvent(int event, Bundle param);
}
