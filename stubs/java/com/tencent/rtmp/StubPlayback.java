package com.tencent.rtmp;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

// Stand-in helper shared by the player stand-ins (Tencent LiteAV, Ali player, DKPlayer/ijk), which
// are not served; it is part of no SDK. play(url) checks on a background thread that the source can
// be read (a readable file, or an HTTP(S) GET answering 2xx), then reports on the main thread:
// onStarted, and after the play time (system property adplay.stub.playMillis, default 3000 ms)
// onEnded; or onFailed when the source cannot be read. Call it on the main thread.
public class StubPlayback {

    public interface Callback {
        void onStarted();

        void onEnded();

        void onFailed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Callback callback;
    private int generation;
    private boolean started;
    private boolean playing;

    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            playing = false;
            callback.onEnded();
        }
    };

    public StubPlayback(Callback callback) {
        this.callback = callback;
    }

    public void play(final String url) {
        stop();
        playing = true;
        final int current = generation;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean readable = canRead(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (current != generation) {
                            return;
                        }
                        if (!readable) {
                            callback.onFailed();
                            return;
                        }
                        started = true;
                        callback.onStarted();
                        if (playing && current == generation) {
                            scheduleEnd();
                        }
                    }
                });
            }
        }, "StubPlayback").start();
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(endRunnable);
    }

    /** Goes on after pause(), or plays again from the start after the end. */
    public void resume() {
        if (playing) {
            return;
        }
        playing = true;
        if (started) {
            scheduleEnd();
        }
    }

    public void stop() {
        generation++;
        started = false;
        playing = false;
        handler.removeCallbacks(endRunnable);
    }

    public boolean isPlaying() {
        return started && playing;
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endRunnable);
        handler.postDelayed(endRunnable, Long.getLong("adplay.stub.playMillis", 3000L));
    }

    private static boolean canRead(String url) {
        try {
            if (url.startsWith("http://") || url.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int code = connection.getResponseCode();
                connection.disconnect();
                return code >= 200 && code < 300;
            }
            return new File(url.startsWith("file://") ? url.substring(7) : url).canRead();
        } catch (Exception e) {
            return false;
        }
    }
}
