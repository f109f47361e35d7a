/*
 * Receives each client line and each newly accepted client address from SocketServer.
 */
package com.mellenor.adplay.components.socket.listener;

public interface SlaveMessageListener {

    void onReceiveSlaveMessage(String message);

    void onSlaveConnected(String address);
}
