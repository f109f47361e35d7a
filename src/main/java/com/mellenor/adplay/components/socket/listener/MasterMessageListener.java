/*
 * Receives each line SocketClient reads and each "ip:port" NsdHelper resolves.
 */
package com.mellenor.adplay.components.socket.listener;

public interface MasterMessageListener {

    void onReceiveMasterMessage(String message);

    void onDiscoverServer(String ip);
}
