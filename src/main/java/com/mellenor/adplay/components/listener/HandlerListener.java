package com.mellenor.adplay.components.listener;

import android.os.Message;

/**
 * 接收 MellenorApplication 主线程 Handler 分发的消息
 */
public interface HandlerListener {

    void handleMessage(Message msg);
}
