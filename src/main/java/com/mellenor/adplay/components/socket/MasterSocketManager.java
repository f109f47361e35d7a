/*
 * Runs a TCP server with one accept thread, one heartbeat thread, one reader thread per slave and
 * a single send thread for broadcasts. Connected slaves live in a concurrent map keyed by remote
 * host and port; a slave's reader thread removes its entry when the link ends, and stop clears the
 * map. Time sync replies are written on the reader thread while heartbeats and other broadcasts go
 * through the send executor, so writes to one slave are serialised by locking its output stream.
 * getPort needs start to have run. Each instance serves one start and stop cycle, because stop
 * shuts down the send executor and start does not recreate it.
 */
package com.mellenor.adplay.components.socket;

import com.mellenor.adplay.utils.LogUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Server side of the length-prefixed TCP link that SlaveSocketManager speaks. Every frame is a
 * 4-byte length and the UTF-8 JSON of a SyncMessage. It answers time sync requests on its own clock
 * (System.currentTimeMillis(), the clock the slaves measure their offset to), sends heartbeats, and
 * records the status and last ack of each slave.
 */
public class MasterSocketManager {
    private static final String TAG = "MasterSocketManager";
    /**
     * Well inside the slave's 35 s read timeout, so an idle link is never dropped.
     */
    private static final int HEARTBEAT_INTERVAL_MS = 10_000;
    /**
     * Largest accepted frame body: 1024 * 1024 = 1048576 bytes.
     */
    private static final int MAX_FRAME_LENGTH = 1024 * 1024;

    private final String bindIp;
    private final MasterCallback callback;
    /**
     * Keyed by the remote host string and port joined with a colon; concurrent because the accept,
     * reader, send and caller threads all touch it.
     */
    private final Map<String, SlaveConnection> slaves = new ConcurrentHashMap<>();
    /**
     * A single thread keeps broadcast frames in the order broadcast was called.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();
    private ServerSocket serverSocket;
    private Thread acceptThread;
    private Thread heartbeatThread;
    /**
     * Volatile so the loops on other threads see stop clearing it.
     */
    private volatile boolean isRunning = false;

    public interface MasterCallback {
        /**
         * A slave connected, reported a status, or left (status null). Called on socket threads.
         */
        void onSlaveChanged(String slaveId, String status);
    }

    /**
     * 一个从屏连接：状态、最近一次应答时间和从屏上报的时钟偏差
     */
    public static class SlaveConnection {
        final Socket socket;
        final DataOutputStream out;
        /**
         * Written by this slave's reader thread and read by any thread through getSlaves; volatile
         * makes the latest write visible.
         */
        public volatile String status = SyncMessage.STATUS_CONNECTED;
        /**
         * Receive time of the latest ack on this master's clock; 0 until an ack arrives.
         */
        public volatile long lastAckAt;
        public volatile long offsetMs;
        public volatile long rttMs;

        SlaveConnection(Socket socket) throws IOException {
            this.socket = socket;
            // One stream wrapper per slave; write locks on it, so every frame to this slave must
            // go through write.
            this.out = new DataOutputStream(socket.getOutputStream());
        }
    }

    public MasterSocketManager(String bindIp, MasterCallback callback) {
        this.bindIp = bindIp;
        this.callback = callback;
    }

    /**
     * Binds an ephemeral port on the given address and starts accepting slaves.
     */
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, read back with getPort; up to 50 pending
        // connections queue; an unresolvable bindIp throws UnknownHostException, an IOException.
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName(bindIp));
        // Set before the threads start so their loops don't exit at once.
        isRunning = true;
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "MasterSocket-Accept");
        acceptThread.start();
        heartbeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    try {
                        // Sleeps first, so the first heartbeat goes out 10 s after start.
                        Thread.sleep(HEARTBEAT_INTERVAL_MS);
                        broadcast(SyncMessage.createHeartbeat());
                    } catch (InterruptedException e) {
                        // stop interrupts this thread, which ends the loop even in the middle of a
                        // sleep.
                        break;
                    }
                }
            }
        }, "MasterSocket-Heartbeat");
        heartbeatThread.start();
        LogUtil.info(TAG, "MasterSocketManager listening on {}:{}", bindIp, getPort());
    }

    public void stop() {
        isRunning = false;
        if (heartbeatThread != null) {
            heartbeatThread.interrupt();
        }
        try {
            if (serverSocket != null) {
                // Closing the server socket makes the blocked accept throw; since isRunning is
                // already false, the accept loop neither logs nor loops again.
                serverSocket.close();
            }
        } catch (IOException e) {
            LogUtil.error(TAG, "Close server error: {}", e.getMessage());
        }
        for (SlaveConnection slave : slaves.values()) {
            // Closing each socket ends its reader's blocked read; the reader then finds the entry
            // already cleared or isRunning false and skips the leave callback.
            close(slave);
        }
        slaves.clear();
        sendExecutor.shutdown();
        LogUtil.info(TAG, "MasterSocketManager stopped");
    }

    public int getPort() {
        // Throws NullPointerException before start, since serverSocket is only set there.
        return serverSocket.getLocalPort();
    }

    public Map<String, SlaveConnection> getSlaves() {
        // The live map, not a copy, so callers see slaves come and go.
        return slaves;
    }

    private void acceptLoop() {
        while (isRunning) {
            try {
                final Socket socket = serverSocket.accept();
                // Disables Nagle batching so small frames such as time sync replies are sent at
                // once instead of waiting to be combined.
                socket.setTcpNoDelay(true);
                final String slaveId = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
                final SlaveConnection slave = new SlaveConnection(socket);
                // Added to the map before the callback and before the reader starts, so the
                // callback can already look the slave up.
                slaves.put(slaveId, slave);
                LogUtil.info(TAG, "Slave connected {}", slaveId);
                callback.onSlaveChanged(slaveId, slave.status);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        receiveMessages(slaveId, slave);
                    }
                }, "MasterSocket-" + slaveId).start();
            } catch (IOException e) {
                // After stop, the closed socket makes accept throw; that case is expected and not
                // logged.
                if (isRunning) {
                    LogUtil.error(TAG, "Accept error: {}", e.getMessage());
                }
            }
        }
    }

    private void receiveMessages(String slaveId, SlaveConnection slave) {
        try {
            DataInputStream in = new DataInputStream(slave.socket.getInputStream());
            while (isRunning) {
                // Blocks until four bytes arrive; end of stream throws EOFException, an
                // IOException, which ends the loop as a disconnect.
                int length = in.readInt();
                // Same bounds as SlaveSocketManager: 1 to 1048576 bytes, others are logged only.
                if (length <= 0 || length > MAX_FRAME_LENGTH) {
                    LogUtil.error(TAG, "Invalid message length: {}", length);
                    continue;
                }
                byte[] buffer = new byte[length];
                in.readFully(buffer);
                // Stamped as soon as the body is read, before parsing, so JSON work does not delay
                // the receive time used in sync replies and acks.
                long receivedAt = System.currentTimeMillis();
                handleMessage(slaveId, slave, new String(buffer, StandardCharsets.UTF_8), receivedAt);
            }
        } catch (IOException e) {
            LogUtil.info(TAG, "Slave {} disconnected: {}", slaveId, e.getMessage());
        } finally {
            close(slave);
            // remove returns null if stop already cleared the map, and isRunning is false after
            // stop, so leaving is reported only for a slave that drops while the server runs.
            if (slaves.remove(slaveId) != null && isRunning) {
                callback.onSlaveChanged(slaveId, null);
            }
        }
    }

    private void handleMessage(String slaveId, SlaveConnection slave, String message, long receivedAt) {
        SyncMessage syncMsg = SyncMessage.fromJson(message);
        if (syncMsg == null) {
            LogUtil.error(TAG, "Unknown message from {}: {}", slaveId, message);
            return;
        }
        if (syncMsg.isTimeSyncRequest()) {
            // Answered on this thread at once, so the send stamp is taken right before the write.
            SyncMessage resp = SyncMessage.createTimeSyncResponse(syncMsg, receivedAt, System.currentTimeMillis());
            write(slave, resp.toJson());
        } else if (syncMsg.isStatus()) {
            slave.status = syncMsg.getStatus();
            slave.offsetMs = syncMsg.getOffsetMs();
            slave.rttMs = syncMsg.getRttMs();
            LogUtil.info(TAG, "Slave {} status={} offset={}ms rtt={}ms", slaveId, slave.status, slave.offsetMs, slave.rttMs);
            // Runs on this slave's reader thread, as do the connect and leave callbacks from the
            // receive path.
            callback.onSlaveChanged(slaveId, slave.status);
        } else if (syncMsg.isAck()) {
            // Only the time is kept; the ack's content is not read.
            slave.lastAckAt = receivedAt;
        } else {
            LogUtil.info(TAG, "Unhandled message from {}: {}", slaveId, message);
        }
    }

    /**
     * Queues the message for every connected slave; writes happen on the send thread.
     */
    public void broadcast(SyncMessage message) {
        // Broadcasts before start or after stop are dropped without error.
        if (!isRunning) {
            return;
        }
        // Serialised once and the slave list copied now, so a slave that connects after this call
        // does not get this message.
        final String json = message.toJson();
        final List<SlaveConnection> targets = new ArrayList<>(slaves.values());
        sendExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (SlaveConnection slave : targets) {
                    write(slave, json);
                }
            }
        });
    }

    private void write(SlaveConnection slave, String message) {
        byte[] data = message.getBytes(StandardCharsets.UTF_8);
        try {
            // Keeps each length prefix next to its body when two threads write to one slave.
            synchronized (slave.out) {
                slave.out.writeInt(data.length);
                slave.out.write(data);
                slave.out.flush();
            }
        } catch (IOException e) {
            LogUtil.error(TAG, "Send message error: {}", e.getMessage());
            // Closing the socket makes the reader thread's read fail, and that thread then removes
            // the slave and reports it gone.
            close(slave);
        }
    }

    private void close(SlaveConnection slave) {
        try {
            // Closing an already closed socket has no effect, so stop, write and the reader's
            // finally can all close the same slave.
            slave.socket.close();
        } catch (IOException e) {
            LogUtil.error(TAG, "Close slave error: {}", e.getMessage());
        }
    }
}
