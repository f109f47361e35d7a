package com.mellenor.adplay.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.R;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.components.socket.SlaveSocketManager;
import com.mellenor.adplay.components.socket.SyncMessage;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.GlideUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;

import java.io.IOException;
import java.util.List;

/**
 * 联屏播放从屏：从服务端获取主屏地址，连接主屏并校时，在计划时间播放主屏下发的节目
 */
public class SyncPlaySlaveActivity extends BaseActivity {
    private static final String TAG = "SyncPlaySlaveActivity";
    private static final String CDN_HOST = "http://cdn.media.example/";
    private static final long HOST_RETRY_DELAY_MS = 5000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String token;
    private List<Program> programs;
    private SlaveSocketManager slaveSocketManager;
    private ImageView imageView;
    private TXCloudVideoView videoView;
    private TXVodPlayer vodPlayer;
    private TextView syncRoleText;
    private TextView syncInfoText;
    private Runnable pendingShow;

    private final Runnable requestHostRunnable = new Runnable() {
        @Override
        public void run() {
            requestMasterHost();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syncplay_slave);
        imageView = findViewById(R.id.spSlaveImageView);
        videoView = findViewById(R.id.spSlaveTxVideoView);
        syncRoleText = findViewById(R.id.syncRoleText);
        syncInfoText = findViewById(R.id.syncInfoText);
        findViewById(R.id.syncInfoOverlay).setVisibility(View.VISIBLE);

        token = getIntent().getStringExtra("token");
        programs = JSON.parseArray(getIntent().getStringExtra("programs"), Program.class);
        LogUtil.info(TAG, "onCreate programs={} syncPlayInfo={}", programs.size(), getIntent().getStringExtra("syncPlayInfo"));
        syncRoleText.setText("从屏");
        requestMasterHost();
    }

    /**
     * 向服务端查询主屏地址，还没有主屏时稍后重试
     */
    private void requestMasterHost() {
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
                        if (syncMessage.isPlaySchedule()) {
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
        final long localStartAt = startAt - slaveSocketManager.getOffsetToMasterMs();
        LogUtil.info(TAG, "schedule sequence={} index={} startAt={} localStartAt={}", message.getSequence(), index, startAt, localStartAt);
        if (isDestroyed() || index < 0 || index >= programs.size()) {
            return;
        }
        if (pendingShow != null) {
            handler.removeCallbacks(pendingShow);
        }
        pendingShow = new Runnable() {
            @Override
            public void run() {
                showProgram(index, startAt, programs.get(index));
            }
        };
        handler.postDelayed(pendingShow, Math.max(0, localStartAt - System.currentTimeMillis()));
    }

    private void showProgram(int index, long startAt, Program program) {
        LogUtil.info(TAG, "show index={} startAt={} url={}", index, startAt, program.getUrl());
        stopVideo();
        setState("播放节目 " + (index + 1) + "/" + programs.size());
        slaveSocketManager.sendStatus(SyncMessage.STATUS_PLAYING);
        if (program.getType() == 1) {
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            vodPlayer = new TXVodPlayer(this);
            vodPlayer.setLoop(false);
            vodPlayer.setAutoPlay(true);
            vodPlayer.setPlayerView(videoView);
            vodPlayer.setVodListener(new ITXVodPlayListener() {
                @Override
                public void onPlayEvent(TXVodPlayer txVodPlayer, int eventId, Bundle param) {
                    // 下一个节目由主屏的播放计划决定，这里只记录
                    if (eventId == 2006 || eventId < 0) {
                        LogUtil.info(TAG, "video event={} index={}", eventId, index);
                    }
                }

                @Override
                public void onNetStatus(TXVodPlayer txVodPlayer, Bundle bundle) {
                }
            });
            vodPlayer.startPlay(MellenorApplication.getProxy().getPlayUrl(CDN_HOST + program.getUrl()));
        } else {
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(this).load(CDN_HOST + program.getUrl()).apply(GlideUtil.createMainImageOptions(this)).into(imageView);
        }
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

    private void stopVideo() {
        if (vodPlayer != null) {
            vodPlayer.setVodListener(null);
            vodPlayer.stopPlay(true);
            vodPlayer = null;
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        stopVideo();
        videoView.onDestroy();
        if (slaveSocketManager != null) {
            slaveSocketManager.stop();
        }
        super.onDestroy();
    }
}
