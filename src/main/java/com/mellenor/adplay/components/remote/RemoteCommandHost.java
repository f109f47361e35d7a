/*
 * Callbacks a page implements to receive remote commands; only onRemoteCheck has a default, and
 * getRemoteContext decides whether finish commands can close activities.
 */
package com.mellenor.adplay.components.remote;

import android.content.Context;

/**
 * 接收远程命令的页面，由 RemoteCommandDispatcher 在主线程回调
 */
public interface RemoteCommandHost {

    void onRemoteReload(String param);

    void onRemoteRotation(int param);

    void onRemoteMessage(String param);

    // 状态检查，不需要的页面可不实现
    default void onRemoteCheck() {
    }

    void onRemoteUnhandled(String type, String param);

    Context getRemoteContext();
}
