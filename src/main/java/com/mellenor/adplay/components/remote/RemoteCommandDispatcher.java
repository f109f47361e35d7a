/*
 * Routes each remote command, a string type plus a string parameter, to the one page currently
 * registered as host. Types 4 and 5 switch debug log sending on the calling thread and return at
 * once; every other type is posted to the main thread, where a thrown exception is logged rather
 * than propagated. Type 3 clears the stored token and orientation and relaunches the app without
 * needing a host. The remaining types call the host's callbacks, or finish the task and may
 * schedule a relaunch. A page registers itself and later unregisters, and unregistering clears the
 * slot only if it still holds that same page.
 */
package com.mellenor.adplay.components.remote;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.SpUtil;

/**
 * 把 SocketIO SEND 事件的远程命令分发给当前注册的页面
 */
public class RemoteCommandDispatcher {

    private static final String TAG = "RemoteCommandDispatcher";
    private static final long RESTART_DELAY_MS = 500L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a page registered on one thread is seen by the main-thread handler; holds at
     * most one page, and a new registration replaces the old one.
     */
    private volatile RemoteCommandHost host;

    public void registerHost(RemoteCommandHost host) {
        this.host = host;
    }

    public void unregisterHost(RemoteCommandHost host) {
        // Identity check: an older page unregistering after a newer one has registered leaves the
        // newer one in place.
        if (this.host == host) {
            this.host = null;
        }
    }

    public void dispatch(final MellenorApplication app, final String type, final String param) {
        LogUtil.info(TAG, "dispatch type={} param={}", type, param);
        // 调试日志开关不需要页面，直接处理
        if ("4".equals(type)) {
            LogUtil.enableSendDebugInfo(app.getSocket());
            return;
        }
        if ("5".equals(type)) {
            LogUtil.disableSendDebugInfo();
            return;
        }
        // 其余命令在主线程处理
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Caught so a bad command, e.g. type 12 with a non-numeric param making parseInt
                // throw, is logged instead of crashing the main thread.
                try {
                    handle(app, type, param);
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "handle remote command error type={} param={}", type, param);
                }
            }
        });
    }

    private void handle(MellenorApplication app, String type, String param) {
        if ("3".equals(type)) {
            // 解除绑定：清除登录令牌与屏幕方向，释放 SocketIO 与心跳，重新启动应用
            SpUtil.set(app, SpUtil.TOKEN, "");
            SpUtil.set(app, Constants.SCREEN_ORIENTATION_SETTING, "");
            app.stopSocketIOClient();
            app.startActivity(getLaunchIntent(app));
            return;
        }
        // Saved before the host check, so type 12 persists the orientation even when no page is
        // registered and the command is then dropped.
        if ("12".equals(type)) {
            SpUtil.set(app, Constants.SCREEN_ORIENTATION_SETTING, param);
        }
        RemoteCommandHost current = host;
        if (current == null) {
            LogUtil.error(TAG, "no remote command host, type={} param={} dropped", type, param);
            return;
        }
        switch (type) {
            case "1":
                current.onRemoteReload(param);
                break;
            case "12":
                current.onRemoteRotation(Integer.parseInt(param));
                break;
            case "8":
                current.onRemoteMessage(param);
                break;
            case "14":
                current.onRemoteCheck();
                break;
            case "10":
                finishTask(current);
                break;
            // The alarm is set first; finishAffinity then closes the task's activities, and the
            // launch intent fires about 500 ms later.
            case "13":
                scheduleRestart(app);
                finishTask(current);
                break;
            default:
                current.onRemoteUnhandled(type, param);
                break;
        }
    }

    private Intent getLaunchIntent(MellenorApplication app) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK
        // removes any existing activities so the app starts from its launcher screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    private void finishTask(RemoteCommandHost current) {
        Context context = current.getRemoteContext();
        // Only an Activity can finishAffinity; with any other context the finish commands do
        // nothing.
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();
        }
    }

    private void scheduleRestart(MellenorApplication app) {
        // FLAG_ONE_SHOT lets the PendingIntent fire only once; FLAG_IMMUTABLE keeps the launch
        // intent from being altered by whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(app, 0, getLaunchIntent(app),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device; the trigger is 500 ms
        // after now.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_DELAY_MS, pendingIntent);
        LogUtil.info(TAG, "App restart scheduled in {}ms", RESTART_DELAY_MS);
    }
}
