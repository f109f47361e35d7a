/*
 * Sets up the whole app process and acts as its messaging hub. On creation it builds a main-looper
 * Handler that passes every message to one weakly held listener, makes HTTPS connections defer to
 * the platform's own trust and hostname checks, prepares the video cache and toast settings, and
 * installs a crash handler that uploads the stack trace and schedules a relaunch. The instance
 * also owns one Socket.IO connection whose "SEND" events go to a single SocketEventListener or,
 * when none is set, to a remote command dispatcher. It also owns a heartbeat timer that emits
 * "THROB". Callers start these with initSocketIO and sendOnlineNotify, and stop both with
 * stopSocketIOClient.
 */
package com.mellenor.adplay;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.mellenor.adplay.activity.LaunchActivity;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.components.listener.HandlerListener;
import com.mellenor.adplay.components.listener.SocketEventListener;
import com.mellenor.adplay.components.remote.RemoteCommandDispatcher;
import com.mellenor.adplay.components.remote.RemoteCommandHost;
import com.mellenor.adplay.utils.DeviceUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.SocketIOUtil;
import com.mellenor.adplay.utils.ToastUtil;
import com.mellenor.adplay.utils.VideoCacheManager;

import es.dmoral.toasty.Toasty;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

public class MellenorApplication extends Application {
    private static final String TAG = "MellenorApplication";
    /**
     * Delay before the relaunch alarm fires after a crash, measured on the elapsed-realtime clock
     * so it counts from boot rather than from wall time.
     */
    private static final long CRASH_RESTART_DELAY_MS = 500L;
    private Socket mSocket;
    private Timer heartTimer;
    /**
     * Held weakly so a registered screen can still be collected; once it is, getListener returns
     * null and messages are logged and dropped.
     */
    private static WeakReference<HandlerListener> mListenerRef;                         // Handler事件监听器
    /**
     * Static and volatile so the static sendMessage helpers on any thread see the handler created
     * in onCreate.
     */
    private static volatile Handler mHandler;                                            // 用于处理自定意义消息的Handler
    private static VideoCacheManager videoCacheManager;
    /**
     * Used only while socketEventListener is null; registerRemoteCommandHost clears that listener
     * so the dispatcher takes over.
     */
    private final RemoteCommandDispatcher remoteCommandDispatcher = new RemoteCommandDispatcher();
    private SocketEventListener socketEventListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // Guarded so a repeated onCreate keeps the existing handler and any messages already
        // queued on it.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // 拦截所有的Hander消息
                    LogUtil.info(TAG, "Handler.handleMessage: what=" + msg.what + ", obj=" + msg.obj);
                    // The listener is read when the message is delivered, not when it is sent, so
                    // a message queued before a screen change goes to whichever listener is
                    // current when it runs.
                    HandlerListener listener = MellenorApplication.getListener();
                    if (listener != null) {
                        LogUtil.info(TAG, "Dispatching message to listener: " + listener.getClass().getSimpleName());
                        // 交给监听器处理
                        listener.handleMessage(msg);
                    } else {
                        LogUtil.error(TAG, "Handler listener is NULL! Message not dispatched: what=" + msg.what);
                    }
                }
            };
        }

        try {
            // 证书和域名都交给系统默认的校验
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final HostnameVerifier systemHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // Each method forwards unchanged to the system manager, so checks pass or throw
            // exactly where the platform's would.
            TrustManager[] systemTrustManagers = new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    systemTrustManager.checkClientTrusted(x509Certificates, s);
                }

                @Override
                public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                    systemTrustManager.checkServerTrusted(x509Certificates, s);
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return systemTrustManager.getAcceptedIssuers();
                }
            }};

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, systemTrustManagers, new SecureRandom());
            // Becomes the process-wide default for HttpsURLConnection; if anything in this block
            // throws, it is printed and the previous defaults stay in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(systemHostnameVerifier);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // 初始化视频缓存
            videoCacheManager = VideoCacheManager.getInstance(this);
            LogUtil.info(TAG, "VideoCacheManager init");
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, "VideoCacheManager init error", e);
        }

        try {
            Toasty.Config
                    .getInstance()
                    .allowQueue(false)
                    .apply();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, "Toasty init error", e);
        }

        // Installed last, so a crash earlier in onCreate is handled by whatever handler was in
        // place before.
        setupCrashHandler();
    }

    private void setupCrashHandler() {
        // 全局异常抓取，记到日志，并上传到服务器
        try {
            // Replaces any earlier default handler without chaining to it, so this handler alone
            // decides what happens to the crashing process.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable e) {
                    try {
                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        // The full trace, including causes, is captured as text so it can be both
                        // logged and posted.
                        e.printStackTrace(pw);
                        String stackTraceString = sw.toString();
                        // 输出到控制台即刻反应日志
                        LogUtil.info(TAG, "uncaughtException error={}", JSON.toJSONString(stackTraceString));
                        // 同步上传该异常信息到服务器留档
                        uploadCrashLogSync(stackTraceString);
                        // 500ms后拉起应用
                        scheduleAppRestart();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        LogUtil.error(TAG, ex, "uncaughtException error");
                    } finally {
                        // 结束当前异常进程树
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(1);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.info(TAG, "setDefaultUncaughtExceptionHandler init error", e);
        }
    }

    private void uploadCrashLogSync(String stackTraceString) {
        try {
            // Screen size, version and channel come from static Constants, so the report carries
            // whatever values were set before the crash.
            Map<String, Object> logParams = new HashMap<>();
            logParams.put("app", "adplay");
            logParams.put("DeviceId", DeviceUtil.getDeviceId(getApplicationContext()));
            logParams.put("DeviceInfo", DeviceUtil.getBrand() + " - " + DeviceUtil.getModel());
            logParams.put("ScreenWidth", Constants.SCREEN_WIDTH);
            logParams.put("ScreenHeight", Constants.SCREEN_HEIGHT);
            logParams.put("ClientVersion", Constants.CLIENT_VERSION);
            logParams.put("ClientChannel", Constants.CHANNEL_NAME);
            logParams.put("CrashLog", stackTraceString);

            // Both callbacks only log, and the call returns without waiting for the result.
            HttpUtil.post("https://www.adplay-vendor.example/mapi/ops/appCrash", logParams, new HttpUtil.onResponse() {
                @Override
                public void handleResponse(String response) {
                    LogUtil.info(TAG, "uncaughtException post to server SUCCESS");
                }
            }, new HttpUtil.onFailure() {
                @Override
                public void handleFailure(IOException e) {
                    LogUtil.info(TAG, "uncaughtException post to server FAIL");
                }
            });
            // 等待上传完成
            Thread.sleep(2 * 1000);
        } catch (Exception e) {
            LogUtil.error(TAG, e, "uploadCrashLogSync error");
        }
    }

    private void scheduleAppRestart() {
        try {
            Intent intent = new Intent(getApplicationContext(), LaunchActivity.class);
            // NEW_TASK is required when starting an activity from a non-activity context, and
            // CLEAR_TASK makes LaunchActivity the root of a fresh task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // FLAG_IMMUTABLE is only added from API 23 (M) on; older devices get FLAG_ONE_SHOT
            // alone, which lets the intent fire once.
            int pendingIntentFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT;
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, pendingIntentFlag);
            AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
            if (alarmManager != null) {
                // A non-wakeup alarm: at an elapsed time of 100000 ms it is set for 100500 ms, and
                // on a sleeping device it fires at the next wake.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + CRASH_RESTART_DELAY_MS, pendingIntent);
                LogUtil.info(TAG, "App restart scheduled in {}ms", CRASH_RESTART_DELAY_MS);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e, "scheduleAppRestart error");
        }
    }

    /**
     * 初始化 SocketIO
     */
    public void initSocketIO(String token) {
        try {
            // A live connection is reused as it is, so calling again with a different token has no
            // effect until the socket drops or is stopped.
            if (mSocket != null && mSocket.connected()) {
                return;
            }
            // 未连上的旧 socket 先断开并移除监听，避免它重连后重复分发指令
            if (mSocket != null) {
                mSocket.off();
                mSocket.disconnect();
            }

            String myEvent = "SEND";
            // The token goes in as the loginToken query parameter on the host from HttpUtil, for
            // example host + "?loginToken=abc".
            mSocket = IO.socket(HttpUtil.getSocketIOHost() + "?loginToken=" + token);
            mSocket.on(myEvent, new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    // Each incoming payload is split into type and param by SocketIOUtil; an event
                    // with no arguments is logged and otherwise ignored.
                    LogUtil.info(TAG, "SocketIO onReceive: event={} args={}", myEvent, args.length > 0 ? args[0] : "null");
                    if (args.length > 0) {
                        String type = SocketIOUtil.getType(args[0]);
                        String param = SocketIOUtil.getParam(args[0]);
                        // A screen-level listener wins over the dispatcher, so each command has
                        // only one consumer.
                        if (socketEventListener != null) {
                            socketEventListener.onEventMessage(type, param);
                        } else {
                            remoteCommandDispatcher.dispatch(MellenorApplication.this, type, param);
                        }
                    }
                }
            });
            // connect() starts the connection in the background; the success log below means setup
            // finished, not that the socket is connected.
            mSocket.connect();

            if (LogUtil.IS_DEBUG) {
                LogUtil.enableSendDebugInfo(mSocket);
            }

            LogUtil.info(TAG, "SocketIO init success {}", myEvent);

        } catch (Exception e) {
            e.printStackTrace();
            // Tells the user the network connection failed and to check the network.
            ToastUtil.show(getApplicationContext(), "网络连接失败，请检查网络状况");
            LogUtil.error(TAG, getApplicationContext(), e, "initSocketIO SoketIO connect error event={}", "SEND");
        }
    }

    /**
     * 上下行socket通讯都是靠：SEND事件通道来处理的
     * 具体有哪些通信的需求需要前后端协商
     * 目前发现一套大体是这么来使用这个事件通道的
     * 下行指令到终端接收
     * {
     *     type : 事件type
     *     param : 内容
     * }
     * 上行指令发送到终端的格式
     * {
     *     authToken : authToken
     * }
     * */
    public void emitSocketMessage(String event, String msg) {
        try {
            // A socket that exists but is disconnected is asked to connect, and emit is then
            // called at once without waiting; any exception is logged and the message is dropped.
            if (mSocket == null || !mSocket.connected()) {
                mSocket.connect();
                LogUtil.info(TAG, "SocketIO emitMessage reconnect");
            }
            mSocket.emit(event, msg);
            LogUtil.info(TAG, "SocketIO emitMessage event=[{}] param=[{}]", event, msg);
        } catch (Exception e) {
            e.printStackTrace();
            // 发送失败无须处理
            LogUtil.error(TAG, e, "SocketIO emitMessage ERROR event=[{}] param=[{}]", event, msg);
        }
    }

    /**
     * 心跳保持，让终端始终在后台保持在线通知服务器
     * 这个在登录后发送
     * */
    public void sendOnlineNotify(String token) {
        // The token is captured only on the first call; later calls, even with a new token, return
        // while the timer exists.
        if (heartTimer != null) {
            // 已启动无须重复
            return;
        }
        heartTimer = new Timer();
        // Runs on the Timer's own thread: the first beat comes after 5 s, then one every 50 s (5,
        // 55, 105 s...), each sending {"authToken": token} as a string on the "THROB" event.
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    JSONObject sendData = new JSONObject();
                    // 给服务器发送当前登录者的token
                    sendData.put("authToken", token);
                    // 发送
                    emitSocketMessage("THROB", sendData.toString());
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "SocketIO sendOnlineNotify error");
                }
            }
        }, 5 * 1000L, 50 * 1000L);
    }

    /**
     * 关闭long socket连接
     */
    public void stopSocketIOClient() {
        // 释放心跳
        if (heartTimer != null) {
            // cancel stops future beats, purge drops cancelled tasks, and nulling the field lets
            // sendOnlineNotify start a new timer.
            heartTimer.cancel();
            heartTimer.purge();
            heartTimer = null;
            LogUtil.info(TAG, "SocketIO heartTimer released");
        }

        // 释放socket
        if (mSocket != null) {
            if (mSocket.connected()) {
                mSocket.disconnect();
            }

            // 移除事件监听，防止内存泄漏
            mSocket.off();
            mSocket = null;
            LogUtil.info(TAG, "SocketIO socket released");
        }
    }

    public Socket getSocket() {
        return mSocket;
    }

    public void setSocketEventListener(SocketEventListener socketEventListener) {
        this.socketEventListener = socketEventListener;
    }

    public void removeSocketEventListener(SocketEventListener socketEventListener) {
        // The identity check stops a departing screen from clearing a listener that another screen
        // has since set.
        if (this.socketEventListener == socketEventListener) {
            this.socketEventListener = null;
        }
    }

    public void registerRemoteCommandHost(RemoteCommandHost host) {
        // 清除旧的监听器，由远程命令分发器接管远程命令
        socketEventListener = null;
        remoteCommandDispatcher.registerHost(host);
    }

    public void unregisterRemoteCommandHost(RemoteCommandHost host) {
        remoteCommandDispatcher.unregisterHost(host);
    }

    /**
     * 获取 videoCacheManager实例
     */
    public static VideoCacheManager getProxy() {
        return videoCacheManager;
    }

    public static Handler getHandler() {
        return mHandler;
    }

    public static void setOnHandlerListener(HandlerListener listener) {
        // Replaces the previous listener, so only one receives messages at a time.
        mListenerRef = new WeakReference<>(listener);
    }

    public static HandlerListener getListener() {
        return mListenerRef != null ? mListenerRef.get() : null;
    }

    public static void sendMessage(int what) {
        sendMessage(what, 0, null);
    }

    public static void sendMessage(int what, long delayMillis) {
        sendMessage(what, delayMillis, null);
    }

    public static void sendMessage(int what, long delayMillis, Object obj) {
        // Message.obtain reuses a pooled instance; obj is set only when non-null.
        Message message = Message.obtain();
        message.what = what;
        if (obj != null) {
            message.obj = obj;
        }

        // A zero or negative delay sends at once; both paths use the handler built in onCreate,
        // which must already exist.
        if (delayMillis > 0) {
            MellenorApplication.getHandler().sendMessageDelayed(message, delayMillis);
        } else {
            MellenorApplication.getHandler().sendMessage(message);
        }
    }
}
