/*
 * Checks the LAN pieces: SocketServer as master and SocketClient as slave, services registered and
 * found through NsdHelper under Robolectric's NsdManager shadow, NTPTimeSync against StubServer,
 * and NetworkDelayCalculator's smoothing. The class itself implements both listener interfaces.
 * Each callback only adds to a blocking queue, and the tests poll those queues with timeouts, so
 * events raised on socket threads reach the JUnit thread without further locking. The NTP tests
 * steer StubServer through system properties set before it starts and cleared in finally.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mellenor.adplay.components.socket.SocketClient;
import com.mellenor.adplay.components.socket.SocketServer;
import com.mellenor.adplay.components.socket.listener.MasterMessageListener;
import com.mellenor.adplay.components.socket.listener.NtpSyncListener;
import com.mellenor.adplay.components.socket.listener.SlaveMessageListener;
import com.mellenor.adplay.components.socket.network.NTPTimeSync;
import com.mellenor.adplay.components.socket.network.NetworkDelayCalculator;
import com.mellenor.adplay.components.socket.network.NsdHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import adplaystub.StubServer;

/** LAN messaging found through NSD (the test is master and slave listener), NTP time and RTT smoothing. */
@RunWith(RobolectricTestRunner.class)
public class LanTest implements SlaveMessageListener, MasterMessageListener {
    /**
     * A fixed master port; slavesConnectWhileMasterBroadcasts uses PORT + 1, so the two master
     * tests never bind the same port.
     */
    private static final int PORT = 18765;
    /**
     * Addresses the master reports for slaves that connected.
     */
    private final BlockingQueue<String> connected = new LinkedBlockingQueue<>();
    /**
     * Messages slaves sent back, as the master reports them.
     */
    private final BlockingQueue<String> receipts = new LinkedBlockingQueue<>();
    /**
     * Broadcasts as the slave side received them.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * "ip:port" strings from service discovery.
     */
    private final BlockingQueue<String> discovered = new LinkedBlockingQueue<>();

    @Override
    public void onSlaveConnected(String address) {
        connected.add(address);
    }

    @Override
    public void onReceiveSlaveMessage(String message) {
        receipts.add(message);
    }

    @Override
    public void onDiscoverServer(String ip) {
        discovered.add(ip);
    }

    @Override
    public void onReceiveMasterMessage(String message) {
        received.add(message);
    }

    @Test
    public void slaveFoundByNsdGetsBroadcastAndSendsReceipt() throws Exception {
        // The master listens on PORT and reports connections and receipts to this class.
        SocketServer server = new SocketServer();
        server.startMasterServer(PORT, this);
        Context context = RuntimeEnvironment.getApplication();
        // Two helpers on one context: the first announces PORT, the second looks for services and
        // reports to this class as slave listener.
        new NsdHelper(context).registerService(PORT);
        new NsdHelper(context).discoverServices(this);

        // Robolectric's NsdManager keeps the listeners; the system's finding and resolving is played here
        ShadowNsdManager nsd = Shadow.extract(context.getSystemService(Context.NSD_SERVICE));
        // Plays the found service; its name and type let the shadow look up the listeners
        // NsdHelper registered.
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName("ZSYMService");
        found.setServiceType("_http._tcp.");
        // Confirms that registerService announced PORT.
        assertEquals(PORT, nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(found)).getPort());
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners("_http._tcp.")) {
            listener.onServiceFound(found);
        }
        // Host and port are filled in only before resolving, as a service that has just been found
        // carries neither.
        found.setHost(InetAddress.getByName("127.0.0.1"));
        found.setPort(PORT);
        nsd.getResolveListeners(found).get(0).onServiceResolved(found);

        assertEquals("127.0.0.1:" + PORT, discovered.poll(1, TimeUnit.SECONDS));
        assertEquals("127.0.0.1", connected.poll(5, TimeUnit.SECONDS));
        String message = "{\"type\":\"play\",\"index\":1}";
        // a new client's handler opens its streams on its own thread; until then broadcasts skip it
        String receipt = null;
        // At most 50 rounds of 100 ms, about 5 s, for the new slave to become able to receive.
        for (int i = 0; i < 50 && receipt == null; i++) {
            server.broadcastMessage(message);
            receipt = receipts.poll(100, TimeUnit.MILLISECONDS);
        }
        // The slave got the broadcast text unchanged; its receipt copies index 1 and adds a
        // clientTime within 5 s of the local clock.
        assertEquals(message, received.poll(1, TimeUnit.SECONDS));
        JSONObject parsed = JSON.parseObject(receipt);
        assertEquals(1, parsed.getIntValue("index"));
        assertTrue(Math.abs(System.currentTimeMillis() - parsed.getLongValue("clientTime")) < 5000);
        server.stopServer();
    }

    /** A client whose master is not up yet, or whose link drops, connects again every 2 s. */
    @Test
    public void clientRetriesAfterFailedConnectAndReconnectsAfterDrop() throws Exception {
        // Port 0 picks a free port; the probe is closed at once, so nothing is listening there
        // when the client first tries.
        int port;
        try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        // The first connect fails; the 500 ms sleep makes sure it happens before the master is up.
        new SocketClient().connectToServer("127.0.0.1", port, this);
        Thread.sleep(500);
        // Each accept waits at most 5 s: the first must be the retry after the failed attempt, and
        // closing it drops the link, so the second must be the reconnect. A timeout throws and
        // fails the test.
        try (ServerSocket master = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            master.setSoTimeout(5000);
            master.accept().close();
            master.accept().close();
        }
    }

    /** Slaves that connect while the master broadcasts all join its list; no broadcast fails. */
    @Test
    public void slavesConnectWhileMasterBroadcasts() throws Exception {
        final SocketServer server = new SocketServer();
        server.startMasterServer(PORT + 1, this);
        // A failed connect decrements i, so the loop ends only after 20 connects have succeeded.
        Thread slaves = new Thread(() -> {
            for (int i = 0; i < 20; i++) {
                try {
                    new Socket("127.0.0.1", PORT + 1);
                } catch (Exception e) {
                    i--;
                }
            }
        });
        slaves.start();
        try {
            long end = System.currentTimeMillis() + 10000;
            // Broadcasts as fast as possible while slaves join, for up to 10 s; any exception from
            // broadcastMessage fails the test.
            while (connected.size() < 20 && System.currentTimeMillis() < end) {
                server.broadcastMessage("{\"type\":\"play\"}");
            }
            assertEquals(20, connected.size());
        } finally {
            // Stopped in finally so the port is released even when the assertion fails.
            server.stopServer();
        }
    }

    @Test
    public void ntpTimeSyncTakesTheServersOffset() throws Exception {
        // Set before the server starts and cleared in finally, so later tests in the same JVM see
        // no offset.
        System.setProperty("adplaystub.ntpOffsetMillis", "60000");
        StubServer server = StubServer.start();
        try {
            final CountDownLatch done = new CountDownLatch(1);
            NTPTimeSync sync = new NTPTimeSync(new NtpSyncListener() {
                @Override
                public void onNtpTimeSyncSuccess() {
                    done.countDown();
                }
            });
            // Two requests, 2000 ms timeout each.
            sync.syncTime(2, 2000);
            assertTrue(done.await(10, TimeUnit.SECONDS));
            // Both clocks must read 60 s ahead of the local one, within 1 s.
            long offset = sync.getSynchronizedTime() - System.currentTimeMillis();
            assertTrue(String.valueOf(offset), Math.abs(offset - 60000) < 1000);
            offset = sync.getNetworkTimestamp() - System.currentTimeMillis();
            assertTrue(String.valueOf(offset), Math.abs(offset - 60000) < 1000);
        } finally {
            server.stop();
            System.clearProperty("adplaystub.ntpOffsetMillis");
        }
    }

    /**
     * Runs count requests with the given timeout and fails if success is not reported within 20 s.
     */
    private static NTPTimeSync syncAndWait(int count, int timeout) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        NTPTimeSync sync = new NTPTimeSync(new NtpSyncListener() {
            @Override
            public void onNtpTimeSyncSuccess() {
                done.countDown();
            }
        });
        sync.syncTime(count, timeout);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        return sync;
    }

    /** A server that holds each request 1 s before it answers moves the offset by no half round trip. */
    @Test
    public void ntpOffsetLeavesOutTheServersHoldTime() throws Exception {
        System.setProperty("adplaystub.ntpOffsetMillis", "60000");
        System.setProperty("adplaystub.ntpHoldMillis", "1000");
        StubServer server = StubServer.start();
        try {
            // With a 1 s hold, counting the hold would move the result by about half of it, 500
            // ms; the 200 ms tolerance leaves no room for that.
            long offset = syncAndWait(1, 3000).getNetworkTimestamp() - System.currentTimeMillis();
            assertTrue(String.valueOf(offset), Math.abs(offset - 60000) < 200);
        } finally {
            server.stop();
            System.clearProperty("adplaystub.ntpOffsetMillis");
            System.clearProperty("adplaystub.ntpHoldMillis");
        }
    }

    /** Each NTP request's UDP socket is closed after it. */
    @Test
    public void ntpSyncClosesItsSockets() throws Exception {
        StubServer server = StubServer.start();
        try {
            // Counts the process's open file descriptors on Linux; ten requests that each left a
            // socket open would add at least 10.
            int before = new File("/proc/self/fd").list().length;
            syncAndWait(10, 2000);
            int after = new File("/proc/self/fd").list().length;
            assertTrue(before + " -> " + after, after - before < 10);
        } finally {
            server.stop();
        }
    }

    @Test
    public void smoothedRttStartsAtTheFirstValueThenMovesByAlpha() {
        // Alpha 0.5: the first value is taken as is (100), then 0.5 * 100 + 0.5 * 200 = 150, then
        // 0.5 * 150 + 0.5 * 50 = 100.
        NetworkDelayCalculator calculator = new NetworkDelayCalculator(0.5);
        assertEquals(100, calculator.updateRTT(100));
        assertEquals(150, calculator.updateRTT(200));
        assertEquals(100, calculator.updateRTT(50));
        // The smoothed value reads back as the last result of updateRTT.
        assertEquals(100, calculator.getSmoothedRTT());
        // 100, then 0.9 * 100 + 0.1 * 200
        assertEquals(Long.valueOf(110), calculator.getSmoothedValue(new long[]{100, 200}));
    }
}
