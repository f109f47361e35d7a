package com.aliyun.player;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.source.UrlSource;
import com.tencent.rtmp.StubPlayback;

// Stand-in for the Ali player SDK (not served). prepare() checks the source (see StubPlayback),
// then reports on the main thread onRenderingStart and state 3, and after the play time state 6
// and onCompletion; an unreadable source reports state 7 and onError. The app always turns
// auto-play on, so prepare() plays; start() goes on after pause() or plays again after the end.
// Decoder, scale mode and surface are accepted and ignored.
public class AliPlayer implements IPlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UrlSource source;
    private OnStateChangedListener stateChangedListener;
    private OnRenderingStartListener renderingStartListener;
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnSnapShotListener snapShotListener;

    private final StubPlayback playback = new StubPlayback(new StubPlayback.Callback() {
        @Override
        public void onStarted() {
            if (renderingStartListener != null) {
                renderingStartListener.onRenderingStart();
            }
            reportState(3);
        }

        @Override
        public void onEnded() {
            reportState(6);
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }

        @Override
        public void onFailed() {
            reportState(7);
            if (errorListener != null) {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setMsg("source cannot be read: " + source.getUri());
                errorListener.onError(errorInfo);
            }
        }
    });

    AliPlayer() {
    }

    private void reportState(int state) {
        if (stateChangedListener != null) {
            stateChangedListener.onStateChanged(state);
        }
    }

    public void enableHardwareDecoder(boolean enable) {
    }

    public void setScaleMode(ScaleMode scaleMode) {
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        stateChangedListener = listener;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener listener) {
        renderingStartListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnSnapShotListener(OnSnapShotListener listener) {
        snapShotListener = listener;
    }

    public void setSurface(Surface surface) {
    }

    public void surfaceChanged() {
    }

    public void setDataSource(UrlSource source) {
        this.source = source;
    }

    public void prepare() {
        playback.play(source.getUri());
    }

    public void start() {
        playback.resume();
    }

    public void pause() {
        playback.pause();
    }

    public void seekTo(long position) {
    }

    public void stop() {
        playback.stop();
    }

    public void release() {
        playback.stop();
    }

    /** Hands a plain 16x16 bitmap to the snapshot listener on the main thread. */
    public void snapshot() {
        final Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (snapShotListener != null) {
                    snapShotListener.onSnapShot(bitmap, 16, 16);
                }
            }
        });
    }
}
