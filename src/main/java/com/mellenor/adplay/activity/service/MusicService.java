/*
 * Plays one looping audio track in the background, driven by start intents that carry an "action"
 * extra of "play" or "stop" and a "url" extra. A play request creates the shared MediaPlayer on
 * first use, resets it, loads the url and prepares it asynchronously; the prepared callback starts
 * looping playback and only then records musicUrl. A play for the url already playing is ignored,
 * so repeated taps do not restart the track. Stop halts a playing track or resets one still
 * preparing, and onDestroy releases the player.
 */
package com.mellenor.adplay.activity.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.mellenor.adplay.utils.LogUtil;

public class MusicService extends Service {

    private static final String TAG = "BackgroundMusicService";
    private MediaPlayer player;
    private String musicUrl;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent == null){
            // A null intent, which the platform passes when it restarts a sticky service, carries
            // no action, so only the default return value is given.
            return super.onStartCommand(intent, flags, startId);
        }
        String action = intent.getStringExtra("action");
        String url = intent.getStringExtra("url");

        LogUtil.info(TAG, "onStartCommand action={},url={}", action,url);
        if ("play".equals(action) && url != null && !"".equals(url)) {
            try {
                if (player == null) {
                    player = new MediaPlayer();
                }
                // musicUrl is set only once preparation finishes, so a second play of a url that
                // is still preparing falls through, resets the player and prepares the url again.
                if (player.isPlaying() && url.equals(musicUrl)) {
                    //重复点击打开
                } else {
                    player.reset();
                    player.setDataSource(url);
                    // Prepared off the main thread: a network url buffers before it can play.
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                            //开始播放
                            mp.start();
                            // Recorded here rather than before prepareAsync, so musicUrl names
                            // what is actually playing, not what was only requested.
                            musicUrl = url;
                            LogUtil.info(TAG, "play music url={}", url);
                        }
                    });
                    player.prepareAsync();
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error(TAG, e, "setUrl url={} error={}", url, e.getMessage());
            }
        }
        if ("stop".equals(action)) {
            if (player != null && player.isPlaying()) {
                player.stop();
                LogUtil.info(TAG, "stop music");
            } else if (player != null) {
                // Still preparing: reset, so that it does not start once prepared.
                player.reset();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
