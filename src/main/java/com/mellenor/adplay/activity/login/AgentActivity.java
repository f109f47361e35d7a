/*
 * Shows the device-binding screen and carries login through to playback. onCreate reads the
 * hardware number from the intent and tries any stored token. It then registers handlerListener
 * with MellenorApplication, shows a QR image keyed to the hardware number and channel, asks for
 * storage permission and opens a Socket.IO connection. A type 2 BIND event carries a token, which
 * is posted as message 1301 to the application handler. handlerListener then logs in, loads the
 * playlist and, on 1401, starts PlayActivity. onPause drops the socket listener and pending
 * handler messages, and onResume reconnects.
 */
package com.mellenor.adplay.activity.login;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.base.ActvityContainer;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.components.listener.HandlerListener;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.PackageUtil;
import com.mellenor.adplay.utils.SocketIOUtil;
import com.mellenor.adplay.utils.SpUtil;
import com.mellenor.adplay.utils.ToastUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import com.alibaba.fastjson.JSONObject;

public class AgentActivity extends BaseActivity {
    private static final String TAG = "AgentActivity";
    private ImageView agentImageQrcode;
    /**
     * Replaced on every initSocketIO call; onPause and onResume use it to disconnect and to decide
     * whether to reconnect.
     */
    private Socket mSocket;
    /**
     * Tags the storage permission request so onRequestPermissionsResult can tell its own result
     * apart from other requests.
     */
    private int EXTERNAL_STORAGE_REQUEST_CODE = 127;
    /**
     * The same event name is passed to on, off and hasListeners, so onResume's reconnect check
     * depends on all three using this one value.
     */
    private String SOCKETIO_EVENT = "BIND";
    private String hardwareNumber;
    private TextView txtAgentClientVersion;
    private TextView txtHardwareNumber;
    private HandlerListener handlerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_agent);

        String deviceCode = getIntent().getStringExtra("hardwareNumber");
        // An empty or missing extra is only reported. The method does not return, so
        // hardwareNumber stays null or empty and still goes into the QR URL, the label and the
        // socket query.
        if (deviceCode == null || "".equals(deviceCode)) {
            ToastUtil.show(getApplicationContext(), "参数传递错误");
            LogUtil.error(TAG, getApplicationContext(), "load hardwareNumber error hardwareNumber={}", deviceCode);
        }
        LogUtil.info(TAG, "onCreate hardwareNumber=" + deviceCode);

        this.hardwareNumber = deviceCode;

        // If a token is found, loginByToken is started here, before initListener registers
        // handlerListener further down.
        if (hasLoginToken()) {
            ToastUtil.show(getApplicationContext(), "正在自动登录");
            LogUtil.info(TAG, "Login with local token.");
        }

        // initListener runs before initSocketIO, so handlerListener is already handed to
        // MellenorApplication when the first BIND event can post message 1301.
        initListener();
        initView();
        checkPermission();
        initSocketIO();
    }

    public void initView() {
        this.agentImageQrcode = findViewById(R.id.agentImageQrcode);
        // The QR is requested with this device's hardware number and the channel name from
        // PackageUtil. Glide loads it asynchronously into the ImageView.
        String qrcodeUrl = Constants.API_CHANNEL_QRCODE + "?hardwareNumber=" + hardwareNumber + "&channelCode=" + PackageUtil.getChannelName(this);
        Glide.with(agentImageQrcode)
                .load(qrcodeUrl)
                .fitCenter()
                .into(agentImageQrcode);

        this.txtAgentClientVersion = findViewById(R.id.txtAgentClientVersion);
        txtAgentClientVersion.setText("悦播 Ver："+PackageUtil.getVersionName(this));

        this.txtHardwareNumber = findViewById(R.id.txtHardwareNumber);
        txtHardwareNumber.setText("硬件编号：" + hardwareNumber);

        LogUtil.info(TAG, "initView version={},qrcode={}",PackageUtil.getVersionName(this), qrcodeUrl);
    }

    /**
     * 本地自动登录
     *
     * @return 是否有token
     */
    private boolean hasLoginToken() {
        // 获取本地token信息
        String token = SpUtil.get(getApplicationContext(), SpUtil.TOKEN);
        // Any stored value other than the empty string counts as a token and starts a login with
        // the flag true. Case 1112 writes the empty string back, which turns this path off on the
        // next start.
        if (!"".equals(token)) {
            ApiUtil.loginByToken(token, true);
            return true;
        }
        return false;
    }

    /**
     * 判读储存权限，申请读写储存权限
     */
    private void checkPermission() {
        // Both write and read storage are requested, but only when write is not yet granted.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, EXTERNAL_STORAGE_REQUEST_CODE);
            LogUtil.info(TAG, "checkPermission requestPermissions");
        }
    }

    /**
     * 应用未获取权限，提示用户手动重新获取
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == EXTERNAL_STORAGE_REQUEST_CODE) {
            // Only grantResults[0], the write permission, is checked. An empty array, as for an
            // interrupted request, shows no dialog.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示")
                        .setMessage("缺少必要的权限应用将无法正常使用");
                // The dialog's only button repeats checkPermission, which asks again while write
                // access is still missing.
                builder.setNegativeButton("重新授权", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermission();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();

                LogUtil.info(TAG, "onRequestPermissionsResult requestCode={}", requestCode);
            }
        }
    }

    private void initSocketIO() {
        try {
            // The hardware number travels as the deviceCode query parameter. Errors from building
            // the socket are caught below and only logged.
            mSocket = IO.socket("https://adplay-server.example:8388?deviceCode=" + hardwareNumber);
            mSocket.connect();
            // The BIND listener is attached after connect(). This is the same onNewMessage
            // instance that onPause later removes with off.
            mSocket.on(SOCKETIO_EVENT, onNewMessage);
            if (LogUtil.IS_DEBUG) {
                LogUtil.enableSendDebugInfo(mSocket);
            }
            LogUtil.info(TAG, "Socket.IO init success deviceCode={}", hardwareNumber);
        } catch (Exception e) {
            LogUtil.error(TAG, getApplicationContext(), e, "Socket.IO init error deviceCode={}", hardwareNumber);
        }
    }

    /**
     * call runs on the Socket.IO client's thread rather than the UI thread. For this reason it
     * only forwards the token to the application handler as a Message instead of acting on it
     * directly.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args.length + " " + args.toString());
            if (args.length > 0) {
                // 类型2为绑定消息，参数即登录令牌
                String type = SocketIOUtil.getType(args[0]);
                // Types other than "2" are ignored silently. An event with no arguments is logged
                // as an error.
                if ("2".equals(type)) {
                    Message msg = Message.obtain();
                    msg.what = 1301; // MSG_RECEIVED_TOKEN_SUCC
                    msg.obj = SocketIOUtil.getParam(args[0]);
                    MellenorApplication.getHandler().sendMessage(msg);

                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args[0].toString());
                }
            } else {
                LogUtil.error(TAG, getApplicationContext(), "SocketIO onNewMessage error" + args.toString());
            }
        }
    };

    /**
     * 初始化Listener
     */
    private void initListener() {
        // Every result of the login and playlist flow arrives here by message code. Codes that are
        // not handled fall through the switch with no effect.
        handlerListener = new HandlerListener() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1101: // MSG_LOGIN_SUCC
                        LogUtil.info(TAG, "MSG_LOGIN_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功，正在加载内容");
                        // The token from msg.obj is saved so that hasLoginToken can log in
                        // automatically on the next start. The playlist is then requested with
                        // that same token.
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, (String) msg.obj);
                        // 加载播放内容
                        ApiUtil.loadPlayList((String) msg.obj);
                        break;
                    case 1102: // MSG_LOGIN_FAIL
                        LogUtil.error(TAG, getApplicationContext(), "MSG_LOGIN_FAIL");
                        // A failed login restarts the app's launch activity with CLEAR_TOP and
                        // closes this screen with a fade.
                        Intent intent = getPackageManager()
                                .getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        break;
                    case 1111: // MSG_LOGIN_SILENCE_SUCC
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功");
                        ApiUtil.loadPlayList((String) msg.obj);
                        break;
                    case 1112: // MSG_LOGIN_SILENCE_FAIL
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_FAIL");
                        // Clearing the stored token makes hasLoginToken return false next time, so
                        // the device falls back to QR binding.
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                        ToastUtil.show(getApplicationContext(), "登录令牌已失效，请联系服务商。");
                        break;
                    case 1301: // MSG_RECEIVED_TOKEN_SUCC
                        LogUtil.info(TAG, "MSG_RECEIVED_TOKEN_SUCC");
                        // The token received from BIND is used to log in with the flag false;
                        // hasLoginToken uses true.
                        ApiUtil.loginByToken((String) msg.obj, false);
                        break;
                    case 2201: // MSG_BIND_TIMEOUT
                        ToastUtil.show(getApplicationContext(), "绑定超时，二维码已更新");
                        // Same restart as 1102, but System.exit(0) below then ends the whole
                        // process.
                        Intent gBack = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        gBack.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(gBack);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        System.exit(0);
                        break;
                    case 1401: // MSG_PLAYLIST_LOAD_SUCC
                        try {
                            LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC");
                            finish();
                            ToastUtil.show(getApplicationContext(), "获取内容成功");
                            // A msg.obj that is not a JSONObject throws here. The exception is
                            // caught below and only logged, and finish() has already been called
                            // at that point.
                            JSONObject playlist = (JSONObject) msg.obj;
                            Intent playActivity = new Intent(AgentActivity.this, PlayActivity.class);
                            // Missing keys give null extras (fastjson getString).
                            playActivity.putExtra("token", playlist.getString("token"));
                            playActivity.putExtra("playlist", playlist.getString("params"));
                            startActivity(playActivity);
                            finish();
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        } catch (Exception e) {
                            LogUtil.error(TAG, getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC PARSE ERROR");
                        }
                        break;
                    case 1402: // MSG_PLAYLIST_LOAD_FAIL
                        // Only a toast and a log entry; the binding screen stays open.
                        ToastUtil.show(getApplicationContext(), "加载内容失败");
                        LogUtil.error(TAG, getApplicationContext(), "MSG_PLAYLIST_LOAD_FAIL ERROR msg={}", msg.obj);
                        break;
                }
            }
        };
        // Handing handlerListener to the application is what routes the handler's messages,
        // including 1301 from onNewMessage, into the switch above.
        MellenorApplication.setOnHandlerListener(handlerListener);
    }

    /**
     * 监听返回按钮
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens a confirm dialog instead of leaving the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_prompt).setMessage(R.string.menu_next);
            // Exit first finishes this task's activities with finishAffinity, then every activity
            // tracked by ActvityContainer.
            builder.setNeutralButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity();
                    ActvityContainer.getInstance().finishAllActivity();
                }
            });
            builder.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
            // Both branches return false, and super.onKeyDown is never called for any key.
            return false;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removed the listener and disconnected (e.g. for the permission dialog of the first
        // start); connect again so that BIND still arrives.
        if (mSocket != null && !mSocket.hasListeners(SOCKETIO_EVENT)) {
            initSocketIO();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mSocket is null only if initSocketIO never assigned it, and then there is nothing to
        // release.
        if (mSocket != null) {
            try {
                // Removing the listener is what makes hasListeners false, which is how onResume
                // knows it must reconnect.
                mSocket.off(SOCKETIO_EVENT, onNewMessage);
                if (mSocket.connected()) {
                    mSocket.disconnect();
                }
                LogUtil.info(TAG, "SocketIO " + SOCKETIO_EVENT + " disconnect");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Passing null removes every pending callback and message on the application handler. A
        // 1301 token that has been posted but not yet handled is dropped as well.
        MellenorApplication.getHandler().removeCallbacksAndMessages(null);
        MobclickAgent.onPause(this);
    }

}
