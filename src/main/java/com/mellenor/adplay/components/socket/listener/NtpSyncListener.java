/*
 * Called after a sync run in which at least one query succeeded.
 */
package com.mellenor.adplay.components.socket.listener;

public interface NtpSyncListener {

    void onNtpTimeSyncSuccess();
}
