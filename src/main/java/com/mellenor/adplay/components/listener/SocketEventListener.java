package com.mellenor.adplay.components.listener;

/**
 * 接管 SocketIO SEND 事件的监听器
 */
public interface SocketEventListener {

    void onEventMessage(String type, String param);
}
