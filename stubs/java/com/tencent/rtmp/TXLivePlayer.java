package com.tencent.rtmp;

import android.graphics.Bitmap;

// Stand-in for the Tencent LiteAV player SDK (not served): only the snapshot listener type.
public class TXLivePlayer {

    public interface ITXSnapshotListener {
        void onSnapshot(Bitmap bitmap);
    }
}
