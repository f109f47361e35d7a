package com.tencent.rtmp;

import android.os.Bundle;

// Stand-in for the Tencent LiteAV player SDK (not served): the VOD player's listener.
public interface ITXVodPlayListener {
    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
