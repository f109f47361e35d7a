package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.SyncPlayMasterActivity;
import com.mellenor.adplay.activity.SyncPlaySlaveActivity;
import com.mellenor.adplay.components.socket.MasterSocketManager;
import com.mellenor.adplay.components.socket.SlaveSocketManager;
import com.mellenor.adplay.components.socket.SyncMessage;
import com.mellenor.adplay.start.AppRunner;

import adplaystub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Synchronised play: a master and a slave screen over loopback against the stand-in, and
 * the rules of the SyncMessage link they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPlayTest {
    /**
     * Captures the activity name, program index and start time of a show line; find() allows other
     * text around the match.
     */
    private static final Pattern SHOW = Pattern.compile("\\[(SyncPlay\\w+Activity)] show index=(\\d+) startAt=(\\d+)");
    /**
     * Copy-on-write because socket and player threads add to it while the test thread reads it in
     * tearDown.
     */
    private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        System.setProperty("adplay.stub.playMillis", "1500");
        // the app's crash handler would end the test JVM: an exception on any thread fails the test
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                uncaught.add(e);
            }
        });
        server = StubServer.start();
        WifiManager wifiManager = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifiManager).setConnectionInfo(info);
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        server.stop();
        // An empty ArrayList equals an empty CopyOnWriteArrayList under List.equals, and a failure
        // prints the collected throwables.
        assertEquals(new ArrayList<Throwable>(), uncaught);
    }

    /**
     * Both screens get the same group and programs: an image shown 1500 ms (resourceId 201) and a
     * video (202). Only isMaster differs, which picks the sync screen PlayActivity hands over to.
     */
    private static String syncPlaylist(boolean isMaster) {
        return "{\"syncPlayInfo\":{\"groupId\":\"sync-group-1\",\"isMaster\":" + isMaster + ",\"programs\":["
                + "{\"type\":2,\"listType\":1,\"url\":\"media/img1.png\",\"showTime\":1500,\"resourceId\":201},"
                + "{\"type\":1,\"listType\":1,\"url\":\"media/video1.mp4\",\"resourceId\":202}]}}";
    }

    /** PlayActivity of the token, run until it has handed over to the sync screen of the type. */
    private static AppRunner play(String token, Class<?> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class);
        intent.putExtra("token", token);
        AppRunner runner = AppRunner.launch(intent, 0);
        // If the handover has not happened within 15000 ms, the failure message names whatever
        // screen is current.
        boolean shown = runner.runUntil(() -> type.isInstance(runner.current()), 15000);
        assertTrue(String.valueOf(runner.current()), shown);
        return runner;
    }

    /** "index@startAt" of each show line of the activity, in order. */
    private static List<String> shows(String activity) {
        // Scans the whole ShadowLog on every call, in log order. For example,
        // "[SyncPlaySlaveActivity] show index=1 startAt=5000" yields "1@5000".
        List<String> shows = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher m = SHOW.matcher(item.msg);
            if (m.find() && m.group(1).equals(activity)) {
                shows.add(m.group(2) + "@" + m.group(3));
            }
        }
        return shows;
    }

    /**
     * Returns the first adjacent pair where program 0 is followed directly by program 1, as "0@t0
     * 1@t1", or null. A lone 0, or a 1 that follows something else, does not count.
     */
    private static String followed(List<String> slave) {
        for (int i = 0; i + 1 < slave.size(); i++) {
            if (slave.get(i).startsWith("0@") && slave.get(i + 1).startsWith("1@")) {
                return slave.get(i) + " " + slave.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Looks at all live threads by name prefix; it is used to confirm the socket managers' threads
     * have ended.
     */
    private static boolean threadsAlive(String prefix) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getName().startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** PlayActivity hands each screen over; the slave shows programs 0 then 1 at the master's times. */
    @Test
    public void masterAndSlaveShowTheSameSchedule() throws Exception {
        server.setPlaylist("sync-master-token", syncPlaylist(true));
        server.setPlaylist("sync-slave-token", syncPlaylist(false));
        AppRunner master = play("sync-master-token", SyncPlayMasterActivity.class);
        // masterHost is the request in which the master reports where it listens; its data.host
        // must be loopback plus a port.
        assertTrue(master.runUntil(() -> !server.received("masterHost").isEmpty(), 10000));
        String host = server.received("masterHost").get(0).getJSONObject("data").getString("host");
        assertTrue(host, host.startsWith("127.0.0.1:"));

        AppRunner slave = play("sync-slave-token", SyncPlaySlaveActivity.class);
        // The wait's result is ignored; on timeout the assertNotNull below prints the slave's show
        // list.
        slave.runUntil(() -> followed(shows("SyncPlaySlaveActivity")) != null, 25000);
        String pair = followed(shows("SyncPlaySlaveActivity"));
        assertNotNull(shows("SyncPlaySlaveActivity").toString(), pair);
        List<String> masterShows = shows("SyncPlayMasterActivity");
        // Each of the slave's two shows, index and startAt together, must appear in the master's
        // list, so both screens used the same start values.
        for (String show : pair.split(" ")) {
            assertTrue(show + " not in " + masterShows, masterShows.contains(show));
        }
        // The master's screen text must report one connected slave.
        assertTrue(master.texts().toString(), master.texts().toString().contains("从屏数量: 1"));

        // both play the video now: on destroy nothing of theirs goes on
        String port = host.substring(host.indexOf(':') + 1);
        slave.current().finish();
        master.current().finish();
        slave.run(100);
        master.run(100);
        // Only entries logged after the first 100 ms runs are checked. During the next 2000 ms,
        // neither screen may log a sync line or a reconnect.
        int logs = ShadowLog.getLogs().size();
        slave.run(2000);
        List<ShadowLog.LogItem> after = ShadowLog.getLogs();
        for (ShadowLog.LogItem item : after.subList(logs, after.size())) {
            assertFalse(item.msg, item.msg.contains("[SyncPlay") || item.msg.contains("Reconnecting"));
        }
        // All threads named MasterSocket... and SlaveSocket... must be gone.
        assertFalse(threadsAlive("MasterSocket") || threadsAlive("SlaveSocket"));
        // A refused connect shows the old listener is closed. A successful connect throws the
        // AssertionError, which the ConnectException catch does not catch.
        try {
            new Socket("127.0.0.1", Integer.parseInt(port)).close();
            throw new AssertionError("master still listens");
        } catch (ConnectException expected) {
        }
    }

    /**
     * The prefix counts UTF-8 bytes, not chars; "ab" is sent as 2 followed by two bytes.
     */
    private static void writeFrame(DataOutputStream out, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    /**
     * readFully blocks until the whole body arrives, so a short frame ends in an exception rather
     * than a partial parse.
     */
    private static SyncMessage readFrame(DataInputStream in) throws IOException {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return SyncMessage.fromJson(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Only messages, sync commands and time-sync results are queued, each as a distinct type
     * (String, SyncMessage, long[] of offset and rtt), so the tests can tell them apart with
     * instanceof.
     */
    private static SlaveSocketManager slave(int port, final BlockingQueue<Object> events) {
        return new SlaveSocketManager("127.0.0.1", port, new SlaveSocketManager.ClientCallback() {
            public void onConnected() { }
            public void onDisconnected() { }
            public void onMessageReceived(String message) { events.add(message); }
            public void onError(Exception e) { }
            public void onSyncCommand(SyncMessage syncMessage) { events.add(syncMessage); }
            public void onLatencyUpdate(long latencyMs) { }
            public void onTimeSyncReady(long offsetMs, long rttMs) { events.add(new long[]{offsetMs, rttMs}); }
        });
    }

    /**
     * The slave takes offset = ((t2 - t1) + (t3 - t4)) / 2 of the sample with the smallest round
     * trip, drops a sample whose round trip is negative, and skips frames of a length outside
     * 1..1048576 without reading a body.
     */
    @Test
    public void slaveOffsetBestSampleAndFrameBounds() throws Exception {
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            SlaveSocketManager manager = slave(listener.getLocalPort(), events);
            manager.start();
            try (Socket socket = listener.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                // Answers eight time-sync requests; the inner loop reads and skips any other frame
                // the slave sends in between.
                for (int i = 0; i < 8; i++) {
                    SyncMessage req = readFrame(in);
                    while (!req.isTimeSyncRequest()) {
                        req = readFrame(in);
                    }
                    // The response's receive time is t1 + ahead and its send time is that minus
                    // added, both computed from t1 rather than from a clock.
                    long t1 = req.getSlaveSendAt();
                    // sample 5 adds nothing to the real round trip and lies 500 ahead; the others add
                    // 300 ms and lie ~100 or ~900 ahead; sample 2 makes its round trip negative
                    long ahead = i == 5 ? 500 : i == 2 ? 5000 : i % 2 == 0 ? 100 : 900;
                    long added = i == 5 ? 0 : i == 2 ? -5000 : 300;
                    writeFrame(out, SyncMessage.createTimeSyncResponse(req, t1 + ahead, t1 + ahead - added).toJson());
                }
                long[] ready = (long[]) events.poll(5, TimeUnit.SECONDS);
                assertNotNull(ready);
                // An rtt below 300 shows sample 5 was chosen, since every other kept sample has at
                // least 300.
                assertTrue("rtt " + ready[1], ready[1] < 300);
                assertEquals((2 * 500 - ready[1]) / 2, ready[0]);
                assertEquals(ready[0], manager.getOffsetToMasterMs());

                // Zero, negative, and one over 1048576, none followed by a body. A slave that read
                // a body for any of them would misread every frame after.
                for (int length : new int[]{0, -5, 1024 * 1024 + 1}) {
                    out.writeInt(length);
                }
                // 1048576 'x' chars encode to exactly 1048576 bytes, the largest accepted length,
                // and arrive as a plain message string.
                char[] big = new char[1024 * 1024];
                Arrays.fill(big, 'x');
                writeFrame(out, new String(big));
                writeFrame(out, SyncMessage.createPlaySchedule(7, 1, 123456789L, 1500).toJson());
                assertEquals(1024 * 1024, ((String) events.poll(5, TimeUnit.SECONDS)).length());
                Object next = events.poll(5, TimeUnit.SECONDS);
                // Any further long[] results that arrive first are skipped.
                while (next instanceof long[]) {
                    next = events.poll(5, TimeUnit.SECONDS);
                }
                // The schedule with sequence 7 must still parse after the skipped lengths and the
                // largest frame.
                assertEquals(7, ((SyncMessage) next).getSequence());
            } finally {
                manager.stop();
            }
        }
    }

    /** Failed connects wait 1000, 2000, 4000 ms; a connect resets the wait to 1000 ms. */
    @Test
    public void slaveReconnectDelays() throws Exception {
        int port;
        // An ephemeral port is bound and released, so the slave's first connects are refused.
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        SlaveSocketManager manager = slave(port, new LinkedBlockingQueue<Object>());
        ShadowLog.clear();
        manager.start();
        try {
            Pattern delay = Pattern.compile("Reconnecting in (\\d+)ms");
            List<String> delays = new ArrayList<>();
            long end = System.currentTimeMillis() + 12000;
            ServerSocket listener = null;
            // Re-reads the whole log every 50 ms and rebuilds delays, until four appear or 12 s
            // pass.
            while (delays.size() < 4 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                delays.clear();
                for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                    Matcher m = delay.matcher(item.msg);
                    if (m.find()) {
                        delays.add(m.group(1));
                    }
                }
                // After the 1000, 2000 and 4000 ms failures, a listener on the same port accepts
                // one connection and closes it. The next failed connect must wait 1000 ms again.
                // listener stays non-null, so this happens only once.
                if (delays.size() == 3 && listener == null) {
                    listener = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"));
                    listener.setSoTimeout(8000);
                    listener.accept().close();
                    listener.close();
                }
            }
            assertEquals(Arrays.asList("1000", "2000", "4000", "1000"), delays);
        } finally {
            manager.stop();
        }
    }

    /** After each reconnect one heartbeat thread is left, not one per connection. */
    @Test
    public void slaveKeepsOneHeartbeatThreadAcrossReconnects() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            listener.setSoTimeout(5000);
            SlaveSocketManager manager = slave(listener.getLocalPort(), new LinkedBlockingQueue<Object>());
            manager.start();
            try {
                // Three accepts, each closed at once, force three reconnects; the 500 ms sleep
                // gives the earlier heartbeat threads time to end before counting.
                for (int i = 0; i < 3; i++) {
                    listener.accept().close();
                }
                Thread.sleep(500);
                int heartbeats = 0;
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.isAlive() && thread.getName().equals("SlaveSocket-Heartbeat")) {
                        heartbeats++;
                    }
                }
                // Zero is also accepted here; only more than one fails.
                assertTrue(String.valueOf(heartbeats), heartbeats <= 1);
            } finally {
                manager.stop();
            }
        }
    }

    /**
     * The master answers a time sync request, after skipping frames of a bad length, with the
     * request's id and send time and its own receive and send times; a status is recorded.
     */
    @Test
    public void masterTimeSyncResponseAndStatus() throws Exception {
        final BlockingQueue<String> changes = new LinkedBlockingQueue<>();
        // Each change is queued as "slaveId status" so the test can compare it as one string.
        MasterSocketManager master = new MasterSocketManager("127.0.0.1", new MasterSocketManager.MasterCallback() {
            public void onSlaveChanged(String slaveId, String status) {
                changes.add(slaveId + " " + status);
            }
        });
        master.start();
        try (Socket socket = new Socket("127.0.0.1", master.getPort())) {
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The master names a slave by its address and port, which seen from this side is the
            // socket's local port.
            String slaveId = "127.0.0.1:" + socket.getLocalPort();
            assertEquals(slaveId + " connected", changes.poll(5, TimeUnit.SECONDS));
            // Two bad lengths with no bodies go first; the master must skip them and still parse
            // the request that follows.
            out.writeInt(0);
            out.writeInt(1024 * 1024 + 1);
            // 12345 is the slave send time placed in the request, and the response must echo it
            // unchanged.
            SyncMessage req = SyncMessage.createTimeSyncRequest(12345L);
            long before = System.currentTimeMillis();
            writeFrame(out, req.toJson());
            SyncMessage resp = readFrame(in);
            long after = System.currentTimeMillis();
            assertTrue(resp.isTimeSyncResponse());
            assertEquals(req.getMsgId(), resp.getMsgId());
            assertEquals(12345L, resp.getSlaveSendAt());
            // The master's receive and send times must fall between the two readings taken around
            // the exchange, with receive no later than send.
            assertTrue(before <= resp.getMasterRecvAt() && resp.getMasterRecvAt() <= resp.getMasterSendAt()
                    && resp.getMasterSendAt() <= after);

            // A status with STATUS_TIME_READY and offset -35 must be reported as "time_ready" and
            // stored in this slave's entry in getSlaves().
            SyncMessage status = SyncMessage.createStatus(SyncMessage.STATUS_TIME_READY);
            status.setOffsetMs(-35);
            writeFrame(out, status.toJson());
            assertEquals(slaveId + " time_ready", changes.poll(5, TimeUnit.SECONDS));
            assertEquals(-35, master.getSlaves().get(slaveId).offsetMs);
        } finally {
            master.stop();
        }
    }
}
