/*
 * Queries each listed NTP server in turn on a new background thread and stops at the first one
 * that answers within the 3 s timeout. The measured offset goes into a static field shared by all
 * callers, and getSyncedTime adds it to the local clock. Each sync call starts its own thread, and
 * the callback runs on that thread, not the caller's.
 */
package com.mellenor.adplay.components.socket;

import com.mellenor.adplay.utils.LogUtil;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.net.InetAddress;

/**
 * NTP 校时：在后台线程询问 NTP 服务器，保存本机与网络时间的偏移
 */
public class NtpTimeSync {

    private static final String TAG = "NtpTimeSync";
    private static final String[] NTP_SERVERS = {
            "ntp.aliyun.com",
            "ntp.ustc.edu.cn",
    };
    private static final int TIMEOUT_MS = 3000;

    /**
     * Milliseconds to add to System.currentTimeMillis(); 0 until a sync succeeds, and a failed
     * sync keeps the previous value.
     */
    private static volatile long offset = 0;

    public interface SyncCallback {
        void onSyncSuccess(long offset);

        void onSyncFailed(Exception e);
    }

    public static void sync(final SyncCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception lastError = null;
                for (String server : NTP_SERVERS) {
                    NTPUDPClient client = new NTPUDPClient();
                    try {
                        client.setDefaultTimeout(TIMEOUT_MS);
                        client.open();
                        TimeInfo timeInfo = client.getTime(InetAddress.getByName(server));
                        // Computes offset and delay from the packet's timestamps, which getOffset
                        // and getDelay then return.
                        timeInfo.computeDetails();
                        offset = timeInfo.getOffset();
                        LogUtil.info(TAG, "NTP sync server={} offset={}ms delay={}ms", server, offset, timeInfo.getDelay());
                        callback.onSyncSuccess(offset);
                        return;
                    } catch (Exception e) {
                        lastError = e;
                        LogUtil.error(TAG, e, "NTP sync failed server={}", server);
                    } finally {
                        // Closed after every attempt, success or failure, so each server gets a
                        // fresh socket.
                        client.close();
                    }
                }
                // Reached only when every server failed; lastError holds the last server's
                // exception.
                callback.onSyncFailed(lastError);
            }
        }, "NtpTimeSync").start();
    }

    public static long getSyncedTime() {
        // E.g. a local clock reading 1000 with a stored offset of +250 gives 1250.
        return System.currentTimeMillis() + offset;
    }
}
