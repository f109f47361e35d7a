/*
 * Master side of synchronized playback across screens: it opens a socket server, reports its Wi-Fi
 * address and port to the server so slaves can find it, then loops through the program list. At
 * each step scheduleNext broadcasts the next index with a start time 1500 ms ahead and posts its
 * own showProgram for that same moment. showProgram arms the following step either with a timer
 * (non-video types) or through a video end or error event. All scheduling runs on the main-thread
 * handler, so programIndex and sequence are only changed there.
 */
package com.mellenor.adplay.activity;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;

import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXVodPlayer;
import com.mellenor.adplay.R;
import com.mellenor.adplay.activity.base.SyncPlayBaseActivity;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.components.socket.MasterSocketManager;
import com.mellenor.adplay.components.socket.SyncMessage;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.ConfigUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;

import java.io.IOException;
import java.util.Map;

/**
 * 联屏播放主屏：监听从屏连接，上报 ip:port，按顺序下发播放计划并自己在计划时间播放
 */
public class SyncPlayMasterActivity extends SyncPlayBaseActivity {
    private static final String TAG = "SyncPlayMasterActivity";
    /**
     * startAt lies this far ahead of the broadcast, so every slave has the schedule before it is due.
     */
    private static final long START_LEAD_MS = 1500;

    private MasterSocketManager masterSocketManager;
    private int sequence = 0;
    /**
     * -1 means nothing is scheduled yet; the first scheduleNext moves it to 0, and updateOverlay
     * shows it plus one, so the overlay reads 0/N before the first program.
     */
    private int programIndex = -1;

    /**
     * A single shared instance, posted both by the image timer and by video end events, and
     * cancelled together with every other callback by releasePlayer.
     */
    private final Runnable playNextRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleNext();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initSyncPlay(R.layout.activity_syncplay_master, R.id.spMasterImageView, R.id.spMasterTxVideoView);
        syncRoleText.setText("主屏");
        // Started even when the list is empty, so slaves can still connect and show up in the
        // overlay.
        startServer();
        // This guard is required: scheduleNext takes programIndex modulo programs.size(), which
        // would divide by zero on an empty list.
        if (programs.isEmpty()) {
            syncInfoText.setText("暂无节目");
            return;
        }
        scheduleNext();
    }

    private void startServer() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getIpAddress returns the Wi-Fi IPv4 address as an int, and Formatter turns it into
        // dotted text such as 192.168.1.20.
        String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        masterSocketManager = new MasterSocketManager(ip, new MasterSocketManager.MasterCallback() {
            @Override
            public void onSlaveChanged(String slaveId, String status) {
                // The slave callback may arrive off the UI thread, so the overlay update is moved
                // onto it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateOverlay();
                    }
                });
            }
        });
        try {
            masterSocketManager.start();
        } catch (IOException e) {
            LogUtil.error(TAG, e, "start master socket error={}", e.getMessage());
            syncInfoText.setText("主屏启动失败:" + e.getMessage());
            // Without a running server there is no port to report, so the host update is skipped.
            return;
        }
        String masterHost = ip + ":" + masterSocketManager.getPort();
        syncRoleText.setText("主屏 " + masterHost);
        ApiUtil.updateMasterHost(token, masterHost, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String response) {
                LogUtil.info(TAG, "updateMasterHost response={}", response);
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                LogUtil.error(TAG, e, "updateMasterHost error={}", e.getMessage());
            }
        });
    }

    /**
     * 下发下一个节目的播放计划，并在 startAt 时自己播放
     */
    private void scheduleNext() {
        // Wraps around the list: with 3 programs the indices run 0, 1, 2, 0 and so on.
        programIndex = (programIndex + 1) % programs.size();
        final Program program = programs.get(programIndex);
        // A video always uses its own showTime, which only goes into the broadcast because its end
        // is driven by player events; other types use showTime when it is positive and otherwise
        // fall back to the configured image time.
        final long durationMs = program.getType() == 1 || program.getShowTime() > 0
                ? program.getShowTime() : ConfigUtil.getImageShowTime();
        // Wall-clock time on the master; each slave subtracts its clock offset to convert it.
        final long startAt = System.currentTimeMillis() + START_LEAD_MS;
        // sequence starts at 1: toJson leaves out a sequence of 0
        sequence++;
        masterSocketManager.broadcast(SyncMessage.createPlaySchedule(sequence, programIndex, startAt, durationMs));
        LogUtil.info(TAG, "schedule sequence={} index={} startAt={} durationMs={}", sequence, programIndex, startAt, durationMs);
        // Copied so the delayed show uses this step's index even if programIndex has moved on by
        // then.
        final int index = programIndex;
        // Delayed by the same lead that was added to startAt, so the master shows the program at
        // about the moment the slaves were given.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showProgram(index, startAt, program, durationMs);
            }
        }, START_LEAD_MS);
    }

    private void showProgram(int index, long startAt, Program program, long durationMs) {
        LogUtil.info(TAG, "show index={} startAt={} url={}", index, startAt, program.getUrl());
        // Stops the previous video and detaches its listener before play creates a new player.
        stopVideo();
        updateOverlay();
        play(program, new ITXVodPlayListener() {
            @Override
            public void onPlayEvent(TXVodPlayer txVodPlayer, int eventId, Bundle param) {
                // 播放结束或出错都进入下一个节目
                if (eventId == TXLiveConstants.PLAY_EVT_PLAY_END || eventId == TXLiveConstants.PLAY_ERR_NET_DISCONNECT
                        || eventId == TXLiveConstants.PLAY_ERR_FILE_NOT_FOUND || eventId == TXLiveConstants.PLAY_ERR_HEVC_DECODE_FAIL) {
                    LogUtil.info(TAG, "video end event={} index={}", eventId, programIndex);
                    // Posted rather than called directly, so the next step runs on the main thread
                    // after this player callback returns.
                    handler.post(playNextRunnable);
                }
            }

            @Override
            public void onNetStatus(TXVodPlayer txVodPlayer, Bundle bundle) {
            }
        });
        // Videos rely on the listener above to advance; every other type advances after
        // durationMs, e.g. an image with showTime 8000 moves on 8 seconds after it appears.
        if (program.getType() != 1) {
            handler.postDelayed(playNextRunnable, durationMs);
        }
    }

    private void updateOverlay() {
        Map<String, MasterSocketManager.SlaveConnection> slaves = masterSocketManager.getSlaves();
        StringBuilder info = new StringBuilder("从屏数量: " + slaves.size() + " | 节目: " + (programIndex + 1) + "/" + programs.size());
        for (Map.Entry<String, MasterSocketManager.SlaveConnection> entry : slaves.entrySet()) {
            MasterSocketManager.SlaveConnection slave = entry.getValue();
            info.append("\n").append(entry.getKey()).append(" ").append(slave.status)
                    .append(" offset=").append(slave.offsetMs).append("ms rtt=").append(slave.rttMs).append("ms");
        }
        syncInfoText.setText(info.toString());
    }

    @Override
    protected void onDestroy() {
        // Clearing the handler first cancels any pending show and playNextRunnable before the
        // server stops.
        releasePlayer();
        if (masterSocketManager != null) {
            masterSocketManager.stop();
        }
        super.onDestroy();
    }
}
