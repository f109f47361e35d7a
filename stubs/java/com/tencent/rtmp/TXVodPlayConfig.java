package com.tencent.rtmp;

// Stand-in for the Tencent LiteAV player SDK (not served): the VOD play config (kept, not used).
public class TXVodPlayConfig {
    public void setSmoothSwitchBitrate(boolean smoothSwitchBitrate) {
    }
}
