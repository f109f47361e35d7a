/*
 * Shows a QR code for binding this device, then asks the server every three seconds whether the
 * device has been bound. Once a poll reports code 1, it logs in with the returned params. Results
 * come back as numbered messages to the listener registered in initListener: a successful login
 * stores the token and loads the play list, and a loaded play list opens PlayActivity or
 * PermissionActivity depending on the storage permission. The poll scheduler and the `isLooping`
 * flag are shared by the start, stop and destroy steps, which must keep the single scheduler
 * consistent.
 */
package com.mellenor.adplay.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.analytics.MobclickAgent;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.activity.views.MarqueeTextView;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.components.listener.HandlerListener;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.DeviceUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.PackageUtil;
import com.mellenor.adplay.utils.SpUtil;
import com.mellenor.adplay.utils.ToastUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.glxn.qrgen.android.QRCode;

/**
 * 登录页
 *
 */
public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Filled in onStart from the "deviceUniqueId" intent extra and read by every poll, together
     * with deviceId from DeviceUtil.
     */
    private String deviceUniqueId;
    private String deviceId;
    /**
     * A new scheduler is created on each startCheckBindState and set to null by
     * stopCheckBindState, so null means no polling is active.
     */
    private ScheduledExecutorService executorService;
    private HandlerListener handlerListener;
    /**
     * Volatile because it is written on the main thread and inside the poll response callback, but
     * read on the scheduler's worker thread.
     */
    private volatile boolean isLooping = true; // 循环控制标志（线程安全）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mellenor);
        // This local shadows the field, which is only assigned in onStart; a missing or empty
        // extra shows a toast, restarts the app and returns before any view is set up.
        String deviceUniqueId = getIntent().getStringExtra("deviceUniqueId");
        if (null == deviceUniqueId || "".equals(deviceUniqueId)) {
            ToastUtil.show(getApplicationContext(), "设备编号参数错误");
            restartApp();
            return;
        }
        initViews(deviceUniqueId);
        LogUtil.info(TAG, "onCreate deviceUniqueId=" + deviceUniqueId);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is set before the notice request and the polling start, whose results are
        // handled as messages such as 2101.
        initListener();
        deviceUniqueId = getIntent().getStringExtra("deviceUniqueId");
        deviceId = DeviceUtil.getDeviceId(this);
        initAppNotice();
        // 启动定时任务
        startCheckBindState();
    }

    /**
     * 启动绑定状态检查定时任务
     */
    private void startCheckBindState() {
        // Stopping first means a repeated onStart replaces the old scheduler instead of leaving
        // two of them polling.
        stopCheckBindState();
        isLooping = true;
        executorService = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0 and period 3 seconds, so polls start at 0 s, 3 s, 6 s and so on. With
        // scheduleAtFixedRate a run that throws cancels all later runs, which is why the body
        // catches every exception.
        executorService.scheduleAtFixedRate(() -> {
            // After a bind succeeds, each tick returns here and does nothing; the scheduler itself
            // keeps running until stopCheckBindState shuts it down.
            if (!isLooping || isFinishing()) return;
            try { // 手动捕获异常
                ApiUtil.checkQrCodeBindState(deviceUniqueId, deviceId, new HttpUtil.onResponse() {
                    @Override
                    public void handleResponse(String response) {
                        try {
                            JSONObject result = JSON.parseObject(response);
                            LogUtil.info(TAG, "checkQrCodeBindState onResponse code=" + result.getIntValue("code"));
                            // The flag is cleared before calling loginByToken, so the next tick
                            // does not start a second login with the same params.
                            if (result.getIntValue("code") == 1) {
                                isLooping = false; // 停止循环
                                LogUtil.info(TAG, "Bind success, calling loginByToken");
                                ApiUtil.loginByToken(result.getString("params"), false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace(); // 打印堆栈
                            LogUtil.error(TAG, e, "startCheckBindState error");
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace(); // 打印在发起请求时的异常
            }
        }, 0, 3, TimeUnit.SECONDS);
    }
    /**
     * 停止绑定状态检查定时任务
     */
    private void stopCheckBindState() {
        // Clearing the flag first makes any tick that is already queued return early. shutdown
        // lets a running tick finish but starts no new ones, and the null reset makes a second
        // call do nothing.
        isLooping = false;
        if (executorService != null && !executorService.isShutdown()) {
            executorService.shutdown(); // 停止线程池中的任务
            executorService = null;
        }
    }

    private void initViews(String deviceUniqueId) {
        // The QR content carries the channel name and this device's code, so a scan identifies
        // which device to bind.
        String loginUrl = "https://www.qrbind.example/bindByQrCode" + "?channelName=" + Constants.CHANNEL_NAME + "&deviceCode=" + deviceUniqueId;
        // 指定生成二维码图片的地址
        ImageView imageQrcode = findViewById(R.id.imageQrcode);
        imageQrcode.setImageBitmap(QRCode.from(loginUrl).bitmap());     // 实例化二维码图片
        try {
            // 显示设备编号，每三位分割一下
            TextView txtDeviceUniqueId = findViewById(R.id.txtDeviceUniqueId);
            // For "123456789" the label reads "123-456-789"; a code shorter than six characters
            // throws in substring, the catch swallows it, and the label keeps its layout text.
            txtDeviceUniqueId.setText("设备编号：" + deviceUniqueId.substring(0, 3) + "-" + deviceUniqueId.substring(3, 6) + "-" + deviceUniqueId.substring(6));
        } catch (Exception e) {
            e.printStackTrace();
        }
        TextView txtClientVersion = findViewById(R.id.txtClientVersion);
        txtClientVersion.setText("Ver：" + PackageUtil.getVersionName(this));

        // 联系客服
        Button btnKefu = findViewById(R.id.btnKefu);
        // The OR keeps the button's existing paint flags and only adds underlining.
        btnKefu.setPaintFlags(btnKefu.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG); // 下划线
        btnKefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder menuDialog = new AlertDialog.Builder(LoginActivity.this);
                // The OK button's listener is empty; clicking it only closes the dialog.
                menuDialog.setTitle(R.string.menu_prompt).setMessage(R.string.menu_kefu);
                menuDialog.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = menuDialog.create();
                dialog.show();
            }
        });
        // The text turns blue while the button has focus and white otherwise, so the focused state
        // can be seen.
        btnKefu.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnKefu.setTextColor(getResources().getColor(R.color.colorBlue));
                } else {
                    btnKefu.setTextColor(getResources().getColor(R.color.colorWhite));
                }
            }
        });
    }

    /**
     * 查询应用公告
     */
    private void initAppNotice() {
        // With pageSize=1, at most one record comes back, and only its title is used.
        String url = "/article/list?groupName=客户端公告&pageNum=1&pageSize=1";
        Map<String, Object> requestParams = new HashMap<String, Object>();
        HttpUtil.post(url, requestParams, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String response) {
                try {
                    JSONObject jsonData = JSON.parseObject(response);
                    LogUtil.info(TAG, "initAppNotice handleResponse={}", jsonData.toString());
                    // Each level is checked before it is used: params, a non-empty records array,
                    // then a non-empty title. If any check fails, no notice is posted.
                    if (null != jsonData && jsonData.containsKey("params")) {
                        JSONObject jsonPage = jsonData.getJSONObject("params");
                        if (jsonPage.containsKey("records") && jsonPage.getJSONArray("records").size() > 0) {
                            JSONObject jsonArticle = (JSONObject) jsonPage.getJSONArray("records").get(0);
                            if (null != jsonArticle && !"".equals(jsonArticle.getString("title"))) {
                                // The title is posted as message 2101, which the listener below
                                // shows in the scrolling notice view.
                                MellenorApplication.sendMessage(2101, 0, jsonArticle.getString("title"));
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "initAppNotice handleResponse error={}", e.getMessage());
                }
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                LogUtil.error(TAG, e, "initAppNotice error={}", e.getMessage());
            }
        });
    }

    /**
     * 注册和解析MessageId
     */
    private void initListener() {
        LogUtil.info(TAG, "initListener called");
        handlerListener = new HandlerListener() {
            @Override
            public void handleMessage(Message message) {
                LogUtil.info(TAG, "handleMessage received: what=" + message.what + ", obj=" + message.obj);

                // 如果 Activity 正在销毁或已销毁，直接返回，不处理 UI 消息
                if (isFinishing() || isDestroyed()) {
                    LogUtil.info(TAG, "Activity is finishing/destroyed, ignoring message: " + message.what);
                    return;
                }

                switch (message.what) {

                    // 应用公告
                    case 2101:
                        MarqueeTextView txtAppNotice = findViewById(R.id.txtAppNotice);
                        // String.valueOf turns any payload into text for the marquee view, so a
                        // non-string payload does not throw here.
                        txtAppNotice.setText(String.valueOf(message.obj));
                        txtAppNotice.setMarqueeSpeed(5); // 设置跑马灯速度(滚动速度)
                        txtAppNotice.setSelected(true);
                        break;
                    case 1101: // 登录成功
                        LogUtil.info(TAG, "MSG_LOGIN_SUCC received");
                        ToastUtil.show(getApplicationContext(), "绑定成功，正在加载内容");
                        // The token is stored before the play list load starts, so later parts of
                        // the app can read it from SpUtil.
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, (String) message.obj);
                        LogUtil.info(TAG, "Token saved to SpUtil, calling loadPlayList");
                        ApiUtil.loadPlayList((String) message.obj);
                        break;
                    case 1102: // 登录失败
                        LogUtil.error(TAG, getApplicationContext(), "MSG_LOGIN_FAIL");
                        restartApp();
                        break;

                    // 静默登录成功
                    case 1111:
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功");
                        ApiUtil.loadPlayList((String) message.obj);
                        break;
                    // 静默登录失败
                    case 1112:
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_FAIL");
                        // The stored token is cleared so it is not tried again; the page stays
                        // open and the QR code can be scanned to bind again.
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                        ToastUtil.show(getApplicationContext(), "登录令牌已失效，请重新绑定");
                        break;
                    case 1301: // 刷新Key成功
                        LogUtil.info(TAG, "MSG_RECEIVED_TOKEN_SUCC");
                        // A refreshed key is fed straight back into loginByToken, the same call
                        // the poll makes after a bind.
                        ApiUtil.loginByToken((String) message.obj, false);
                        break;
                    case 1302:
                        ToastUtil.show(getApplicationContext(), "绑定失败，请稍后再试。");
                        LogUtil.error(TAG, getApplicationContext(), "MSG_RECEIVED_TOKEN_FAIL " + message.obj);
                        break;
                    case 1401: // 获取播放列表成功
                        LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC received");
                        // Navigation is handled in a separate method that runs its own checks and
                        // catches parse errors.
                        handlePlaylistLoadSuccess(message);
                        break;
                    case 1402: // 获取播放列表失败
                        ToastUtil.show(getApplicationContext(), "加载内容失败");
                        LogUtil.error(TAG, getApplicationContext(), "MSG_PLAYLIST_LOAD_FAIL ERROR msg={}", message.obj);
                        restartApp();
                        break;
                    case 2201: // 绑定超时，更新设备编码，重启app
                        ToastUtil.show(getApplicationContext(), "绑定超时，二维码已更新");
                        restartApp();
                        break;
                    default:
                        LogUtil.info(TAG, "Unknown message: " + message.what);
                        break;
                }
            }
        };

        // 设置监听器
        MellenorApplication.setOnHandlerListener(handlerListener);
    }

    /**
     * 处理播放列表加载成功的逻辑
     */
    private void handlePlaylistLoadSuccess(Message message) {
        try {
            LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC");

            // 再次检查 Activity 是否存活
            if (isFinishing() || isDestroyed()) {
                LogUtil.info(TAG, "Activity is finishing, skip navigation");
                return;
            }

            ToastUtil.show(getApplicationContext(), "获取内容成功");

            // The payload must be a JSONObject with "token" and "params"; a null or different
            // payload fails here or below and ends in the catch, which logs it, so no screen
            // opens.
            JSONObject jsonData = (JSONObject) message.obj;
            // Without the write-storage permission, the same extras go to PermissionActivity,
            // which asks for it and then opens PlayActivity.
            boolean hasExtralPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED; // 检查权限

            Intent intent = null;
            if (hasExtralPermission) { // 权限通过
                intent = new Intent(this, PlayActivity.class);
            } else {
                intent = new Intent(this, PermissionActivity.class);
            }
            intent.putExtra("token", jsonData.getString("token"));
            intent.putExtra("playlist", jsonData.getString("params"));
            // Clearing the task removes this login screen, so the back key from the next screen
            // cannot return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 清空任务栈，新建任务
            LogUtil.info(TAG, "Starting PlayActivity");
            startActivity(intent);
            finish(); // 销毁当前 Activity

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC PARSE ERROR msg={}", message.obj);
        }
    }

    // 捕获返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a dialog instead of leaving: Exit calls finishAffinity to close this task's
        // activities, and Cancel only closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder menuDialog = new AlertDialog.Builder(LoginActivity.this);
            menuDialog.setTitle(R.string.menu_prompt).setMessage(R.string.menu_next);
            menuDialog.setNeutralButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity(); // 关闭任务栈
                }
            });
            menuDialog.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = menuDialog.create();
            dialog.show();
        }
        // Returns false for every key, including back, so no key is reported as consumed here.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The analytics agent needs matching onResume and onPause calls to time the page.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Shutting down the poll here keeps a late bind result from starting a login and
        // navigation after this activity is gone.
        stopCheckBindState(); // 停止定时器，防止销毁后继续检查和跳转
        // Removes every pending callback and message on the application-wide handler, not only
        // those meant for this activity.
        MellenorApplication.getHandler().removeCallbacksAndMessages(null); // 清理消息队列
        LogUtil.info(TAG, "onDestroy");
    }
}
