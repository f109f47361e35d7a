/*
 * Slave side of synchronized playback: it asks the server for the master's ip:port, retrying every
 * 5 seconds until a usable one comes back, then connects through SlaveSocketManager and reports
 * each readiness stage as a status message. It never advances on its own. Each play schedule from
 * the master names a program index and a start time on the master clock, and schedule converts
 * that to local time and turns it into one pending delayed show. HTTP and socket callbacks may
 * arrive off the UI thread, so work that touches views or handler state is posted to the
 * main-thread handler.
 */
package com.mellenor.adplay.activity;

import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXVodPlayer;
import com.mellenor.adplay.R;
import com.mellenor.adplay.activity.base.SyncPlayBaseActivity;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.components.socket.SlaveSocketManager;
import com.mellenor.adplay.components.socket.SyncMessage;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;

import java.io.IOException;

/**
 * 联屏播放从屏：从服务端获取主屏地址，连接主屏并校时，在计划时间播放主屏下发的节目
 */
public class SyncPlaySlaveActivity extends SyncPlayBaseActivity {
    private static final String TAG = "SyncPlaySlaveActivity";
    private static final long HOST_RETRY_DELAY_MS = 5000;

    private SlaveSocketManager slaveSocketManager;
    /**
     * Holds the next scheduled show, if any, so that a newer schedule can cancel it.
     */
    private Runnable pendingShow;

    /**
     * A single instance, so retries posted from both the response path and the failure path are
     * all cancelled by releasePlayer.
     */
    private final Runnable requestHostRunnable = new Runnable() {
        @Override
        public void run() {
            requestMasterHost();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSyncPlay(R.layout.activity_syncplay_slave, R.id.spSlaveImageView, R.id.spSlaveTxVideoView);
        syncRoleText.setText("从屏");
        requestMasterHost();
    }

    /**
     * 向服务端查询主屏地址，还没有主屏时稍后重试
     */
    private void requestMasterHost() {
        // Retries and late HTTP replies can arrive after the activity is gone; this check ends the
        // retry loop there.
        if (isDestroyed()) {
            return;
        }
        setState("正在获取主屏地址");
        ApiUtil.getSyncplayHost(token, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String response) {
                JSONObject json = JSON.parseObject(response);
                final String host = json.getString("params");
                LogUtil.info(TAG, "getSyncplayHost response={}", response);
                if (json.getIntValue("code") == 1 && host != null && host.contains(":")) {
                    // Posted so the socket manager is created on the main thread, like the rest of
                    // this activity's state.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectMaster(host);
                        }
                    });
                } else {
                    handler.postDelayed(requestHostRunnable, HOST_RETRY_DELAY_MS);
                }
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                LogUtil.error(TAG, e, "getSyncplayHost error={}", e.getMessage());
                handler.postDelayed(requestHostRunnable, HOST_RETRY_DELAY_MS);
            }
        });
    }

    private void connectMaster(String host) {
        // Same guard as in requestMasterHost, since this runs from a posted callback.
        if (isDestroyed()) {
            return;
        }
        int split = host.lastIndexOf(':');
        syncRoleText.setText("从屏 -> 主屏 " + host);
        setState("正在连接主屏");
        slaveSocketManager = new SlaveSocketManager(host.substring(0, split), Integer.parseInt(host.substring(split + 1)),
                new SlaveSocketManager.ClientCallback() {
                    @Override
                    public void onConnected() {
                        // 节目已由 PlayActivity 预加载，连接后即可上报资源就绪
                        slaveSocketManager.sendStatus(SyncMessage.STATUS_CONNECTED);
                        slaveSocketManager.sendStatus(SyncMessage.STATUS_RESOURCE_READY);
                        setState("已连接主屏");
                    }

                    @Override
                    public void onDisconnected() {
                        setState("与主屏断开，正在重连");
                    }

                    @Override
                    public void onMessageReceived(String message) {
                        LogUtil.info(TAG, "onMessageReceived {}", message);
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.error(TAG, "onError {}", e.getMessage());
                    }

                    @Override
                    public void onSyncCommand(final SyncMessage syncMessage) {
                        // Only play schedules are acted on; every other sync command is ignored
                        // here.
                        if (syncMessage.isPlaySchedule()) {
                            // Posted so schedule runs on the main thread, where pendingShow and
                            // the player are used.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    schedule(syncMessage);
                                }
                            });
                        }
                    }

                    @Override
                    public void onLatencyUpdate(long latencyMs) {
                    }

                    @Override
                    public void onTimeSyncReady(long offsetMs, long rttMs) {
                        // Sent from the time-sync callback, because schedule depends on
                        // getOffsetToMasterMs to convert start times.
                        slaveSocketManager.sendStatus(SyncMessage.STATUS_TIME_READY);
                        setState("时间已同步 offset=" + offsetMs + "ms rtt=" + rttMs + "ms");
                    }
                });
        slaveSocketManager.start();
    }

    /**
     * 把主屏时钟上的 startAt 换算成本机时间，到时播放
     */
    private void schedule(SyncMessage message) {
        final int index = message.getProgramIndex();
        final long startAt = message.getStartAt();
        // The offset is the master clock minus the local clock: startAt 10000 with offset 250
        // gives localStartAt 9750.
        final long localStartAt = startAt - slaveSocketManager.getOffsetToMasterMs();
        LogUtil.info(TAG, "schedule sequence={} index={} startAt={} localStartAt={}", message.getSequence(), index, startAt, localStartAt);
        // The index points into this slave's own programs list, so it matches the master's program
        // only when both screens got the same list in the same order; an out-of-range index drops
        // the schedule.
        if (isDestroyed() || index < 0 || index >= programs.size()) {
            return;
        }
        // A schedule that arrives before the previous one has fired replaces it, so at most one
        // show is pending.
        if (pendingShow != null) {
            handler.removeCallbacks(pendingShow);
        }
        pendingShow = new Runnable() {
            @Override
            public void run() {
                // The master-clock startAt is passed only for logging; the timing was already
                // applied through the delay.
                showProgram(index, startAt, programs.get(index));
            }
        };
        // Late schedules play at once: with localStartAt 9750 and local time 9000 the delay is 750
        // ms, and at 9800 it clamps to 0.
        handler.postDelayed(pendingShow, Math.max(0, localStartAt - System.currentTimeMillis()));
    }

    private void showProgram(int index, long startAt, Program program) {
        LogUtil.info(TAG, "show index={} startAt={} url={}", index, startAt, program.getUrl());
        // Stops the current video first, since play creates a new player each time.
        stopVideo();
        setState("播放节目 " + (index + 1) + "/" + programs.size());
        // Tells the master this screen has started the program.
        slaveSocketManager.sendStatus(SyncMessage.STATUS_PLAYING);
        play(program, new ITXVodPlayListener() {
            @Override
            public void onPlayEvent(TXVodPlayer txVodPlayer, int eventId, Bundle param) {
                // 下一个节目由主屏的播放计划决定，这里只记录
                if (eventId == TXLiveConstants.PLAY_EVT_PLAY_END || eventId < 0) {
                    LogUtil.info(TAG, "video event={} index={}", eventId, index);
                }
            }

            @Override
            public void onNetStatus(TXVodPlayer txVodPlayer, Bundle bundle) {
            }
        });
    }

    /**
     * 可在任意线程调用
     */
    private void setState(final String state) {
        LogUtil.info(TAG, "state={}", state);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                syncInfoText.setText(state);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels pendingShow and any pending host retry, along with all other handler callbacks,
        // before the socket is closed.
        releasePlayer();
        if (slaveSocketManager != null) {
            slaveSocketManager.stop();
        }
        super.onDestroy();
    }
}
