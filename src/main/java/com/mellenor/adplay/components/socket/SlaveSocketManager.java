/*
 * Keeps a client link to a master over TCP and measures the local clock against the master's
 * clock. start launches a connect thread that retries with growing delays. Once connected, it runs
 * a heartbeat-answer thread and a time-sync thread, then blocks reading length-prefixed UTF-8
 * frames and routes each parsed SyncMessage to acks and to the ClientCallback. The socket and its
 * two streams are shared fields that connect sets and closeResources clears. Every outgoing frame
 * goes through sendMessage, which queues the write on a small thread pool. Time-sync rounds keep
 * the offset of the lowest-RTT sample, and getMasterNow adds that offset to the local clock.
 */
package com.mellenor.adplay.components.socket;

import com.mellenor.adplay.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SlaveSocketManager {
    private static final String TAG = "SlaveSocketManager";
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * A read that sees no byte for 35 s fails with SocketTimeoutException, an IOException, so the
     * connect loop closes the link and reconnects.
     */
    private static final int READ_TIMEOUT_MS = 35000;
    private static final int HEARTBEAT_RESPONSE_INTERVAL_MS = 30_000;
    private static final int INITIAL_RETRY_DELAY_MS = 1000;
    /**
     * Caps the doubling in calculateRetryDelay, whose sixth and later steps would otherwise give
     * 32 s.
     */
    private static final int MAX_RETRY_DELAY_MS =30_000;
    /**
     * Number of requests per time-sync round, and the sample count at which a single response may
     * apply the best sample at once.
     */
    private static final int TIME_SYNC_SAMPLE_COUNT = 8;
    private static final int TIME_SYNC_SAMPLE_INTERVAL_MS = 120;
    /**
     * With 8 requests 120 ms apart, the 1600 ms wait and this pause, a new round starts roughly
     * every 32.6 s.
     */
    private static final int TIME_SYNC_REFRESH_INTERVAL_MS = 30_000;

    private final String serverIp;
    private final int serverPort;
    private ClientCallback callback;

    private Socket socket;
    private DataOutputStream out;
    private DataInputStream in;
    private Thread connectionThread;
    private Thread heartbeatThread;
    private Thread timeSyncThread;
    private volatile boolean isRunning = false;
    private final ExecutorService executor;
    private final AtomicInteger retryCount;
    /**
     * Starts at construction time, so it is never zero, and is then updated on each heartbeat from
     * the master.
     */
    private volatile long lastHeartbeatTime;

    /**
     * Master clock minus local clock in ms, taken from the chosen sample; it is zero until a
     * sample is applied.
     */
    private volatile long offsetToMasterMs = 0;
    private volatile long lastRttMs = 0;
    private volatile boolean timeSynced = false;
    /**
     * Local send time of each time-sync request, keyed by its msgId, used when a response lacks
     * slaveSendAt.
     */
    private final Map<String, Long> pendingTimeSync;
    /**
     * The reader thread adds to this list while the time-sync thread clears and scans it, so
     * compound steps also lock the list itself.
     */
    private final List<TimeSyncSample> timeSyncSamples;

    /**
     * Methods are invoked on the connect thread, the time-sync thread or a pool thread, so
     * implementations must cope with calls from threads other than the one that called start.
     */
    public interface ClientCallback {
        void onConnected();
        void onDisconnected();
        void onMessageReceived(String message);
        void onError(Exception e);
        void onSyncCommand(SyncMessage syncMessage);
        void onLatencyUpdate(long latencyMs);
        void onTimeSyncReady(long offsetMs, long rttMs);
    }

    public SlaveSocketManager(String serverIp, int serverPort, ClientCallback callback) {
        this.serverIp = serverIp;
        this.serverPort = serverPort;
        this.callback = callback;
        // Three threads carry out the frame writes that sendMessage queues.
        this.executor = Executors.newFixedThreadPool(3);
        this.retryCount = new AtomicInteger(0);
        this.lastHeartbeatTime = System.currentTimeMillis();
        this.pendingTimeSync = new ConcurrentHashMap<>();
        this.timeSyncSamples = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * A second call while running does nothing, and the NTP callbacks only log; the connect thread
     * starts once the sync call returns.
     */
    public void start() {
        if (isRunning) {
            return;
        }
        isRunning = true;
        
        // 先同步NTP时间
        NtpTimeSync.sync(new NtpTimeSync.SyncCallback() {
            @Override
            public void onSyncSuccess(long offset) {
                LogUtil.info(TAG, "NTP sync success, offset={}ms", offset);
            }

            @Override
            public void onSyncFailed(Exception e) {
                LogUtil.error(TAG, "NTP sync failed, using local time");
            }
        });
        
        connectionThread = new Thread(this::connectLoop, "SlaveSocket-Connect");
        connectionThread.start();
        LogUtil.info(TAG, "SlaveSocketManager started, connecting to {}:{}", serverIp, serverPort);
    }

    /**
     * Clearing isRunning first stops the loops and makes sendMessage refuse new frames. Closing
     * the socket makes a blocked read on the connect thread fail, after which that thread skips
     * onDisconnected and leaves its loop.
     */
    public void stop() {
        isRunning = false;
        if (timeSyncThread != null) {
            timeSyncThread.interrupt();
            timeSyncThread = null;
        }
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
            heartbeatThread = null;
        }
        closeResources();
        executor.shutdown();
        LogUtil.info(TAG, "SlaveSocketManager stopped");
    }

    /**
     * Runs on the connect thread. Each pass connects, starts the helper threads and blocks in
     * receiveMessages until the link fails. The finally block closes the link whether connect
     * failed, reading failed or neither did.
     */
    private void connectLoop() {
        while (isRunning) {
            try {
                connect();
                if (socket != null && socket.isConnected()) {
                    // A successful connect resets the backoff, so the next failure waits 1 s
                    // again.
                    retryCount.set(0);
                    if (callback != null) {
                        callback.onConnected();
                    }
                    startHeartbeatResponse();
                    startTimeSyncLoop();
                    receiveMessages();
                }
            } catch (IOException e) {
                LogUtil.error(TAG, "Connection error: {}", e.getMessage());
                if (callback != null) {
                    callback.onError(e);
                }
            } finally {
                // The disconnect is reported only while running, so stop produces no
                // onDisconnected.
                closeResources();
                if (callback != null && isRunning) {
                    callback.onDisconnected();
                }
            }

            if (isRunning) {
                int delay = calculateRetryDelay();
                LogUtil.info(TAG, "Reconnecting in {}ms (attempt {})", delay, retryCount.get());
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt during the wait ends the loop for good.
                    break;
                }
            }
        }
    }

    /**
     * Counter values 0 to 4 give 1, 2, 4, 8 and 16 s. From 5 on, the shift stays at 5 and gives 32
     * s, which is capped to 30 s. The counter is read and then incremented, so the following log
     * line shows attempts starting at 1.
     */
    private int calculateRetryDelay() {
        int retries = retryCount.getAndIncrement();
        int delay = INITIAL_RETRY_DELAY_MS * (1 << Math.min(retries, 5));
        return Math.min(delay, MAX_RETRY_DELAY_MS);
    }

    private void connect() throws IOException {
        // If connect throws, this unconnected socket stays in the field, and closeResources in the
        // loop's finally closes it.
        socket = new Socket();
        socket.setTcpNoDelay(true);
        // Set before connecting, the read timeout applies to every later readInt and readFully.
        socket.setSoTimeout(READ_TIMEOUT_MS);
        socket.connect(new InetSocketAddress(serverIp, serverPort), CONNECT_TIMEOUT_MS);
        out = new DataOutputStream(socket.getOutputStream());
        in = new DataInputStream(socket.getInputStream());
        LogUtil.info(TAG, "Connected to {}:{}", serverIp, serverPort);
    }

    private void startHeartbeatResponse() {
        // The thread of an earlier connection is stopped, so only one answers on the new link.
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
        // Every 30 s this sends a heartbeat ack with an empty msgId and the NTP-synced clock,
        // whether or not the master sent a heartbeat. It stops on interrupt or once the socket
        // field is null or unconnected.
        heartbeatThread = new Thread(() -> {
            while (isRunning && socket != null && socket.isConnected()) {
                try {
                    Thread.sleep(HEARTBEAT_RESPONSE_INTERVAL_MS);
                    SyncMessage ack = SyncMessage.createHeartbeatAck("");
                    ack.setClientTime(NtpTimeSync.getSyncedTime());
                    sendMessage(ack.toJson());
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    LogUtil.error(TAG, "Heartbeat response error: {}", e.getMessage());
                }
            }
        }, "SlaveSocket-Heartbeat");
        heartbeatThread.start();
    }

    private void startTimeSyncLoop() {
        // A time-sync thread still alive from an earlier link is kept across reconnects instead of
        // being replaced.
        if (timeSyncThread != null && timeSyncThread.isAlive()) {
            return;
        }
        timeSyncThread = new Thread(() -> {
            while (isRunning && socket != null && socket.isConnected()) {
                try {
                    requestTimeSyncSamples();
                    // wait for the responses to the sample requests
                    Thread.sleep(1600L);
                    // Passing false lets a round with fewer than eight valid answers still set the
                    // offset.
                    applyBestTimeSample(false);
                    Thread.sleep(TIME_SYNC_REFRESH_INTERVAL_MS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "Time sync loop error");
                }
            }
        }, "SlaveSocket-TimeSync");
        timeSyncThread.start();
    }

    /**
     * Starting a round wipes pending send times and old samples. Eight requests 120 ms apart take
     * about 960 ms, which fits inside the caller's 1600 ms wait; the loop ends early when stopped
     * or when the link drops.
     */
    private void requestTimeSyncSamples() throws InterruptedException {
        pendingTimeSync.clear();
        synchronized (timeSyncSamples) {
            timeSyncSamples.clear();
        }
        for (int i = 0; i < TIME_SYNC_SAMPLE_COUNT && isRunning; i++) {
            if (socket == null || !socket.isConnected()) {
                break;
            }
            // The local clock is used here because handleTimeSyncResponse and getMasterNow measure
            // against the same clock.
            long slaveSendAt = System.currentTimeMillis();
            SyncMessage request = SyncMessage.createTimeSyncRequest(slaveSendAt);
            pendingTimeSync.put(request.getMsgId(), slaveSendAt);
            sendMessage(request.toJson());
            Thread.sleep(TIME_SYNC_SAMPLE_INTERVAL_MS);
        }
    }

    private void receiveMessages() throws IOException {
        while (isRunning && socket != null && socket.isConnected()) {
            // A frame is a 4-byte big-endian length followed by that many UTF-8 bytes. When the
            // master closes the link, readInt or readFully throws EOFException, which ends this
            // method.
            int length = in.readInt();
            // Lengths of zero, negative values or anything above 1 MiB (1,048,576 bytes) are
            // logged, and no buffer is allocated for them.
            if (length <= 0 || length > 1024 * 1024) {
                LogUtil.error(TAG, "Invalid message length: {}", length);
                continue;
            }

            byte[] buffer = new byte[length];
            in.readFully(buffer);
            String message = new String(buffer, StandardCharsets.UTF_8);

            handleMessage(message);
        }
    }

    /**
     * Runs on the connect thread, one frame at a time. Text that does not parse, a type not
     * handled below, or an exception during handling goes to onMessageReceived unchanged.
     * Time-sync responses get no ack.
     */
    private void handleMessage(String message) {
        try {
            SyncMessage syncMsg = SyncMessage.fromJson(message);
            if (syncMsg == null) {
                if (callback != null) {
                    callback.onMessageReceived(message);
                }
                return;
            }

            if (syncMsg.isTimeSyncResponse()) {
                handleTimeSyncResponse(syncMsg);
                return;
            }

            if (syncMsg.isHeartbeat()) {
                // Each master heartbeat is answered at once, echoing its msgId and master time.
                lastHeartbeatTime = System.currentTimeMillis();
                SyncMessage ack = SyncMessage.createHeartbeatAck(syncMsg.getMsgId());
                ack.setMasterTime(syncMsg.getMasterTime());
                ack.setClientTime(NtpTimeSync.getSyncedTime());
                sendMessage(ack.toJson());

                // The absolute value is reported: master time 5000 with synced time 5030 gives 30,
                // and so does the reverse.
                long latency = NtpTimeSync.getSyncedTime() - syncMsg.getMasterTime();
                if (callback != null) {
                    callback.onLatencyUpdate(Math.abs(latency));
                }
            } else if (syncMsg.isSyncCommand()) {
                SyncMessage ack = SyncMessage.createAck(syncMsg.getMsgId());
                ack.setMasterTime(syncMsg.getMasterTime());
                ack.setClientTime(NtpTimeSync.getSyncedTime());
                sendMessage(ack.toJson());

                if (callback != null) {
                    callback.onSyncCommand(syncMsg);
                }
            } else if (syncMsg.isPlaySchedule()) {
                SyncMessage ack = SyncMessage.createAck(syncMsg.getMsgId());
                ack.setMasterTime(syncMsg.getMasterTime());
                // Unlike the other acks, this client time comes from the sampled offset, not from
                // the NTP clock.
                ack.setClientTime(getMasterNow());
                sendMessage(ack.toJson());

                // Schedules go to the same onSyncCommand callback as sync commands.
                if (callback != null) {
                    callback.onSyncCommand(syncMsg);
                }
            } else {
                if (callback != null) {
                    callback.onMessageReceived(message);
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e, "Error handling message");
            if (callback != null) {
                callback.onMessageReceived(message);
            }
        }
    }

    /**
     * The four stamps are t0 slaveSendAt, t1 masterRecvAt, t2 masterSendAt and t3, the local
     * receive time.
     */
    private void handleTimeSyncResponse(SyncMessage response) {
        long clientRecvAt = System.currentTimeMillis();
        long slaveSendAt = response.getSlaveSendAt();
        // The stamp echoed by the master is preferred; the stored send time only replaces a
        // missing or non-positive one.
        if (slaveSendAt <= 0 && response.getMsgId() != null && pendingTimeSync.containsKey(response.getMsgId())) {
            slaveSendAt = pendingTimeSync.get(response.getMsgId());
        }
        pendingTimeSync.remove(response.getMsgId());

        long masterRecvAt = response.getMasterRecvAt();
        long masterSendAt = response.getMasterSendAt();
        // This is the round trip minus the master's processing time. With t0 1000, t1 1530, t2
        // 1532 and t3 1042, rtt is 42 - 2 = 40 ms and offset is (530 + 490) / 2 = 510 ms. That
        // describes a master 510 ms ahead with 20 ms each way.
        long rttMs = clientRecvAt - slaveSendAt - (masterSendAt - masterRecvAt);
        // Long division truncates toward zero, so an odd sum loses half a millisecond.
        long offsetMs = ((masterRecvAt - slaveSendAt) + (masterSendAt - clientRecvAt)) / 2;

        // A sample with any missing stamp or a negative RTT is dropped and never counts toward the
        // eight.
        if (slaveSendAt <= 0 || masterRecvAt <= 0 || masterSendAt <= 0 || rttMs < 0) {
            LogUtil.error(TAG, "Invalid time sync sample: {}", response.toJson());
            return;
        }

        synchronized (timeSyncSamples) {
            timeSyncSamples.add(new TimeSyncSample(offsetMs, rttMs));
        }

        LogUtil.info(TAG, "Time sync sample offset={}ms rtt={}ms", offsetMs, rttMs);
        // Passing true defers applying until all eight answers of the round have arrived.
        applyBestTimeSample(true);
    }

    /**
     * Picks the sample with the smallest RTT, which leaves the least room for path asymmetry, and
     * takes its offset as is without averaging. The choice is made under the list lock, while the
     * fields and the callback are set outside it.
     */
    private void applyBestTimeSample(boolean requireFullSamples) {
        TimeSyncSample best;
        synchronized (timeSyncSamples) {
            if (timeSyncSamples.isEmpty()) {
                return;
            }
            if (requireFullSamples && timeSyncSamples.size() < TIME_SYNC_SAMPLE_COUNT) {
                return;
            }
            best = Collections.min(timeSyncSamples, new Comparator<TimeSyncSample>() {
                @Override
                public int compare(TimeSyncSample left, TimeSyncSample right) {
                    return Long.compare(left.rttMs, right.rttMs);
                }
            });
        }

        if (best == null) {
            return;
        }

        offsetToMasterMs = best.offsetMs;
        lastRttMs = best.rttMs;
        timeSynced = true;
        if (callback != null) {
            callback.onTimeSyncReady(offsetToMasterMs, lastRttMs);
        }
        LogUtil.info(TAG, "Time sync ready offset={}ms rtt={}ms", offsetToMasterMs, lastRttMs);
    }

    /**
     * Carries the current offset and RTT, both zero before the first applied sample; nothing is
     * sent while the link is down.
     */
    public void sendStatus(String status) {
        SyncMessage msg = SyncMessage.createStatus(status);
        msg.setOffsetMs(offsetToMasterMs);
        msg.setRttMs(lastRttMs);
        sendMessage(msg.toJson());
        LogUtil.info(TAG, "sendStatus status={} offset={}ms rtt={}ms", status, offsetToMasterMs, lastRttMs);
    }

    /**
     * Frames are written on the pool's threads, to the stream of the link they were queued on:
     * closeResources may null the field before the write, and a closed stream only throws an
     * IOException.
     */
    public synchronized void sendMessage(String message) {
        // The snapshot is taken under the instance lock, which closeResources shares, so the guard
        // and the snapshot see the same state.
        final DataOutputStream stream = out;
        if (!isRunning || socket == null || !socket.isConnected() || stream == null) {
            LogUtil.error(TAG, "Cannot send message, not connected");
            return;
        }

        // Up to three pool threads run these writes, so two frames queued back to back may reach
        // the wire in either order. Locking the stream keeps each length together with its body.
        executor.execute(() -> {
            try {
                byte[] data = message.getBytes(StandardCharsets.UTF_8);
                synchronized (stream) {
                    stream.writeInt(data.length);
                    stream.write(data);
                    stream.flush();
                }
            } catch (IOException e) {
                LogUtil.error(TAG, "Send message error: {}", e.getMessage());
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Fields are set to null so that isConnected and the send guard see the link as down until the
     * next connect. stop and the connect loop may both call this at once, hence the lock.
     */
    private synchronized void closeResources() {
        try {
            if (out != null) {
                out.close();
                out = null;
            }
            if (in != null) {
                in.close();
                in = null;
            }
            // Closing out has already closed the socket; the field is cleared all the same.
            if (socket != null) {
                socket.close();
                socket = null;
            }
        } catch (IOException e) {
            LogUtil.error(TAG, "Close resources error: {}", e.getMessage());
        }
    }

    public boolean isConnected() {
        // A Socket still reports isConnected after close, so isClosed is checked too. The null
        // check covers the gap between closeResources and the next connect.
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public boolean isTimeSynced() {
        return timeSynced;
    }

    /**
     * With an offset of 510 ms, a local time of 10,000 gives 10,510. Before any sync, this is
     * plain local time.
     */
    public long getMasterNow() {
        return System.currentTimeMillis() + offsetToMasterMs;
    }

    public long getOffsetToMasterMs() {
        return offsetToMasterMs;
    }

    public long getLastRttMs() {
        return lastRttMs;
    }

    public long getLastHeartbeatTime() {
        return lastHeartbeatTime;
    }

    /**
     * Holds one measured offset and its RTT, both in ms.
     */
    private static class TimeSyncSample {
        final long offsetMs;
        final long rttMs;

        TimeSyncSample(long offsetMs, long rttMs) {
            this.offsetMs = offsetMs;
            this.rttMs = rttMs;
        }
    }
}
