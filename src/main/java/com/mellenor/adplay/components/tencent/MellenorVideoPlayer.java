/*
 * Extends the Tencent VOD player so each instance carries its own video view, container, view id
 * and ready flag for callers, and forwards play events to a VideoPlayListener with this subclass
 * as the source.
 */
package com.mellenor.adplay.components.tencent;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class MellenorVideoPlayer extends TXVodPlayer {

    /**
     * Lets the anonymous listener pass this subclass instead of the TXVodPlayer argument it
     * receives.
     */
    private MellenorVideoPlayer videoPlayer = this;

    private int videoViewId;

    /**
     * Only its setter changes it; this class never sets it itself.
     */
    private boolean readyToPlay;

    private TXCloudVideoView videoView;

    private View videoContainer;

    public MellenorVideoPlayer(Context context) {
        super(context);
    }

    /**
     * Only the event code is forwarded; the event's Bundle and every network-status callback are
     * dropped.
     */
    public void setVideoPlayListener(VideoPlayListener listener){
        this.setVodListener(new ITXVodPlayListener() {
            @Override
            public void onPlayEvent(TXVodPlayer player, int playEvent, Bundle param) {
                listener.onPlayEvent(videoPlayer,playEvent);
            }

            @Override
            public void onNetStatus(TXVodPlayer player, Bundle status) {

            }
        });
    }

    public int getVideoViewId() {
        return videoViewId;
    }

    public void setVideoViewId(int videoViewId) {
        this.videoViewId = videoViewId;
    }

    public boolean isReadyToPlay() {
        return readyToPlay;
    }

    public void setReadyToPlay(boolean readyToPlay) {
        this.readyToPlay = readyToPlay;
    }

    public TXCloudVideoView getVideoView() {
        return videoView;
    }

    public void setVideoView(TXCloudVideoView videoView) {
        this.videoView = videoView;
    }

    public View getVideoContainer() {
        return videoContainer;
    }

    public void setVideoContainer(View videoContainer) {
        this.videoContainer = videoContainer;
    }
}
