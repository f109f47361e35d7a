/*
 * Estimates how far the local clock is from network time by querying each listed NTP server
 * several times and averaging the offsets that succeed. syncTime runs on a single background
 * thread, so calls queue and never overlap. At the end of a run it stores synchronizedTime and
 * timeOffset, and it calls the listener only if some query succeeded. getNetworkTimestamp adds the
 * stored offset to the current local clock, while getSynchronizedTime returns the fixed instant
 * computed at the end of the last run.
 */
package com.mellenor.adplay.components.socket.network;

import com.mellenor.adplay.components.socket.listener.NtpSyncListener;
import com.mellenor.adplay.utils.LogUtil;

import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NTPTimeSync {

    private static String TAG = "NTPTimeSyncUtil";

    // 同步时间
    private volatile long synchronizedTime;

    // 默认的 NTP 服务器列表
    private static final String[] NTP_SERVERS = {
            "ntp.aliyun.com",
            "ntp.ustc.edu.cn",
    };

    // 用于存储偏移时间
    private volatile long timeOffset = 0;
    private ExecutorService executorService;

    private NtpSyncListener ntpSyncListener;

    /**
     * Until the first run finishes, timeOffset is 0 and getNetworkTimestamp returns plain local
     * time.
     */
    public NTPTimeSync(NtpSyncListener ntpSyncListener) {
        this.synchronizedTime = System.currentTimeMillis();
        executorService = Executors.newSingleThreadExecutor();
        this.ntpSyncListener = ntpSyncListener;
    }

    /**
     * count is the number of queries per server and timeout the per-query limit in ms; with two
     * servers, count 5 yields up to 10 samples.
     */
    public void syncTime(int count, int timeout) {
        executorService.execute(() -> {
            List<Long> times = new ArrayList<>();  // 用于存储每个服务器的偏移时间
            for (String server : NTP_SERVERS) {
                for (int i = 0; i < count; i++) {
                    NTPUDPClient client = new NTPUDPClient();
                    try {
                        client.setDefaultTimeout(timeout);  // 设置超时时间

                        // Inside the try, so an unknown host counts as one more failed query.
                        InetAddress inetAddress = InetAddress.getByName(server);
                        TimeInfo timeInfo = client.getTime(inetAddress);
                        timeInfo.computeDetails(); // 计算时间细节，偏移已扣除往返延迟
                        // Server time minus local time; a positive value means the local clock is
                        // behind.
                        long offsetMillis = timeInfo.getOffset();
                        times.add(offsetMillis);  // 将偏移时间加入列表
                        System.out.printf("Server: %s, Offset: %d ms, Round Trip Delay: %d ms%n",
                                server, offsetMillis, timeInfo.getDelay());

                    } catch (SocketTimeoutException e) {
                        System.err.println("请求超时: " + e.getMessage() + " - 服务器: " + server);
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        client.close();  // 每次请求都关闭 UDP 套接字
                    }
                }
            }
            synchronizedTime = calculateAverageOffset(times);
            // calculateAverageOffset read the clock earlier, so with offsets 40 and 60 timeOffset
            // is 50 minus the few ms between the two reads.
            timeOffset = synchronizedTime - System.currentTimeMillis();
            // 所有请求都失败时沿用本机时间，但不报告同步成功
            if (!times.isEmpty()) {
                ntpSyncListener.onNtpTimeSyncSuccess();
            }
            LogUtil.info(TAG, "syncTime={}", new Date(getSynchronizedTime()));
        });
    }

    /**
     * Returns the current local time plus the mean offset; integer division truncates, so offsets
     * 10 and 11 average to 10.
     */
    private long calculateAverageOffset(List<Long> times) {
        if (times.isEmpty()) {
            return System.currentTimeMillis();
        }
        long total = 0;
        for (long time : times) {
            total += time;
        }
        return System.currentTimeMillis() + total / times.size();
    }

    public long getSynchronizedTime() {
        return synchronizedTime;
    }

    // 返回同步的网络时间
    public Date getNetworkTime() {
        return new Date(getNetworkTimestamp());
    }

    // 实时计算当前的网络时间戳
    public long getNetworkTimestamp() {
        return System.currentTimeMillis() + timeOffset;
    }

    public static void main(String[] args) {
        NTPTimeSync ntpUtil = new NTPTimeSync(new NtpSyncListener() {
            @Override
            public void onNtpTimeSyncSuccess() {

            }
        });
        // 初始化时进行一次时间同步
        ntpUtil.syncTime(5, 3000);

        // 获取同步后的网络时间
        long networkTime = ntpUtil.getSynchronizedTime();
        long networkTimestamp = ntpUtil.getNetworkTimestamp();
        System.out.printf("Synchronized Time: %s%n", new Date(networkTime));
        System.out.printf("Real-time Network Time: %s%n", new Date(networkTimestamp));

        // 定时任务，每隔 10 秒同步一次时间
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                ntpUtil.syncTime(5, 3000);
            }
        }, 1000, 10000); // 每10秒执行一次同步
    }
}
