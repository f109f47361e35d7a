/*
 * Runs the device binding and login screen: it shows three tabs (QR code, device code and a
 * six-digit display code keypad), starts a silent login when a token is already stored, and
 * listens on a Socket.IO connection for a bind event. Results of network calls reach this activity
 * as numbered messages on the application-wide handler, and the listener installed in onStart
 * dispatches them. A received token goes to loginByToken, a login success starts loading the
 * playlist, and a loaded playlist opens PlayActivity. onPause disconnects the socket and drops
 * every pending handler message, and onResume rebuilds both. A 2-minute delayed message relaunches
 * the app when nothing is bound in time.
 */
package com.mellenor.adplay.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.activity.views.MarqueeTextView;
import com.mellenor.adplay.components.listener.HandlerListener;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.DeviceUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.PackageUtil;
import com.mellenor.adplay.utils.SocketIOUtil;
import com.mellenor.adplay.utils.SpUtil;
import com.mellenor.adplay.utils.ToastUtil;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONObject;

public class MellenorActivity extends BaseActivity {
    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "LoginActivity";
    private Button btnLoginByQrCode;
    private Button btnLoginByDeviceCode;
    private Button btnLoginByDisplayCode;
    private Button btnCode1;
    private Button btnCode2;
    private Button btnCode3;
    private Button btnCode4;
    private Button btnCode5;
    private Button btnCode6;
    private Button btnCode7;
    private Button btnCode8;
    private Button btnCode9;
    private Button btnDisplayCodeClear;
    private Button btnDisplayCodeSubmit;
    private TextView txtDeviceCode;
    private TextView txtDisplayCode;
    private TextView txtClientVersion;
    private ImageView imageQrcode;
    private MarqueeTextView txtAppNotice;

    /**
     * Stays null until initSocketIO gets a non-empty device code. onPause and onResume both skip
     * socket work while it is null.
     */
    private Socket mSocket;
    /**
     * Event name used both to register and to remove onNewMessage. onResume checks whether it
     * still has listeners to decide whether to reconnect.
     */
    private String SOCKETIO_EVENT = "BIND";
    private Button btnChangeChannel;
    /**
     * Rebuilt on every onStart and handed to MellenorApplication. Messages sent to the application
     * handler reach this screen only through it.
     */
    private HandlerListener handlerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_mellenor_old);

        btnChangeChannel = findViewById(R.id.btnChannelTouping);
        // ORs the underline flag into the existing paint flags so the other flags set on the
        // button are kept.
        btnChangeChannel.setPaintFlags(btnChangeChannel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnChangeChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the channel choice, then relaunches the package's launch activity with
                // CLEAR_TOP and finishes this screen so it does not stay behind the new one.
                SpUtil.set(getApplicationContext(), "CHANNEL", "TOUPING");
                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });
        btnChangeChannel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Text colour stands in for focus, which matters when the screen is driven by a
                // remote's arrow keys.
                if(hasFocus) {
                    btnChangeChannel.setTextColor(getResources().getColor(R.color.colorBlue));
                }else{
                    btnChangeChannel.setTextColor(getResources().getColor(R.color.colorWhite));
                }
            }
        });
        Intent intent = getIntent();
        String deviceCode = intent.getStringExtra("deviceCode");
        // Defaults to false when the extra is absent, so the update hint is only added when the
        // caller asks for it.
        Boolean hasNewVersion = intent.getBooleanExtra("hasNewVersion", false);
        LogUtil.info(TAG, "onCreate deviceCode=" + deviceCode + " hasNewVersion=" + hasNewVersion);
        // Besides returning whether a token is stored, this call also fires the token login
        // request, before the views or the handler listener exist.
        boolean hasLogin = hasLoginToken();
        if (hasLogin) {
            ToastUtil.show(getApplicationContext(), "正在自动登录");
            LogUtil.info(TAG, "Login with local token.");
        }
        initViews(deviceCode, hasNewVersion);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener is installed before the socket and notice requests start, so the messages
        // they lead to are dispatched by this activity.
        initListener();
        String deviceCode = getIntent().getStringExtra("deviceCode");
        // The device code is read from the intent again rather than kept from onCreate. An absent
        // or empty code leaves mSocket null.
        initSocketIO(deviceCode);
        initAppNotice();
        // 2分钟不处理二维码显示自动重启
        MellenorApplication.getHandler().sendEmptyMessageDelayed(2201, 2*60*1000);
    }

    /**
     * Wires the tab buttons, the device code and QR image, the version label, and the display-code
     * keypad with its delete and submit buttons.
     */
    private void initViews(String deviceCode, Boolean hasNewVersion) {
        btnLoginByQrCode = findViewById(R.id.btnLoginByQrcode);
        btnLoginByDeviceCode = findViewById(R.id.btnLoginByDeviceCode);
        btnLoginByDisplayCode = findViewById(R.id.btnLoginByDisplayCode);
        Button[] tabButtons = new Button[] {btnLoginByQrCode, btnLoginByDeviceCode, btnLoginByDisplayCode};
        for (Button tabButton: tabButtons) {
            tabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTabButtonActive(view, true);
                }
            });
            tabButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setTabButtonActive(v, hasFocus);
                }
            });
        }
        // Starts on the QR tab. setTabButtonActive hides the layouts of the other two tabs.
        setTabButtonActive(btnLoginByQrCode, true);

        // The device code text and the QR request only happen for a non-empty code. Otherwise
        // txtDeviceCode stays unassigned and no QR image is requested.
        if (deviceCode != null && !"".equals(deviceCode)) {
            txtDeviceCode = findViewById(R.id.txtDeviceCode);
            txtDeviceCode.setText(deviceCode);
            ApiUtil.loadQrCode(deviceCode);
        }
        txtClientVersion = findViewById(R.id.txtClientVersion);
        txtClientVersion.setText("Ver：" + PackageUtil.getVersionName(this));
        if (hasNewVersion) {
            // Appends the update marker to the version text already set, for example "Ver：1.0"
            // becomes "Ver：1.0  【可更新】".
            txtClientVersion.setText(txtClientVersion.getText() + "  【可更新】");
        }
        btnCode1 = findViewById(R.id.btnCode1);
        btnCode2 = findViewById(R.id.btnCode2);
        btnCode3 = findViewById(R.id.btnCode3);
        btnCode4 = findViewById(R.id.btnCode4);
        btnCode5 = findViewById(R.id.btnCode5);
        btnCode6 = findViewById(R.id.btnCode6);
        btnCode7 = findViewById(R.id.btnCode7);
        btnCode8 = findViewById(R.id.btnCode8);
        btnCode9 = findViewById(R.id.btnCode9);
        txtDisplayCode = findViewById(R.id.txtDisplayCode);
        btnDisplayCodeClear = findViewById(R.id.btnDisplayCodeClear);
        Button[] codeButtons = new Button[]{btnCode1, btnCode2, btnCode3, btnCode4, btnCode5, btnCode6,
                btnCode7, btnCode8, btnCode9};
        // Each keypad press appends the button's label until six characters are held. "12345" plus
        // "7" gives "123457", and further presses are ignored.
        for (Button codeButton : codeButtons) {
            codeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setCodeButtonActive(view, true);
                    String code = txtDisplayCode.getText().toString();
                    if (code.length() < 6) {
                        code += ((Button) view).getText();
                        txtDisplayCode.setText(code);
                    }
                }
            });
            // Focus moves the highlight: setCodeButtonActive repaints all nine keys, not just the
            // one losing or gaining focus.
            codeButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    setCodeButtonActive(v, hasFocus);
                }
            });
        }
        btnDisplayCodeClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts as backspace, dropping the last character, so "123" becomes "12". On empty
                // text it only repaints itself.
                btnDisplayCodeClear.setBackgroundResource(R.drawable.button_display_code_submit_onfocus);
                btnDisplayCodeClear.setTextColor(Color.parseColor("#ffffff"));
                String code = txtDisplayCode.getText().toString();
                if (code.length() > 0) {
                    code = code.substring(0,code.length()-1);
                    txtDisplayCode.setText(code);
                }
            }
        });
        btnDisplayCodeClear.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnDisplayCodeClear.setBackgroundResource(R.drawable.button_display_code_submit_onfocus);
                    btnDisplayCodeClear.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    btnDisplayCodeClear.setBackgroundResource(R.drawable.button_display_code_submit);
                    btnDisplayCodeClear.setTextColor(Color.parseColor("#2D93FC"));
                }
            }
        });
        btnDisplayCodeSubmit = findViewById(R.id.btnDisplayCodeSubmit);
        btnDisplayCodeSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnDisplayCodeSubmit.setBackgroundResource(R.drawable.button_display_code_submit_onfocus);
                btnDisplayCodeSubmit.setTextColor(Color.parseColor("#ffffff"));
                // The device id and the typed code are sent together, and submitDisplayCode checks
                // the length before any request.
                String deviceId = DeviceUtil.getDeviceId(getApplicationContext());
                String showCode = txtDisplayCode.getText().toString();
                submitDisplayCode(deviceId, showCode);
            }
        });
        btnDisplayCodeSubmit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    btnDisplayCodeSubmit.setBackgroundResource(R.drawable.button_display_code_submit_onfocus);
                    btnDisplayCodeSubmit.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    btnDisplayCodeSubmit.setBackgroundResource(R.drawable.button_display_code_submit);
                    btnDisplayCodeSubmit.setTextColor(Color.parseColor("#2D93FC"));
                }
            }
        });
    }

    /**
     * Posts with empty parameters, reads params.records[0].title from the reply, and sends it as
     * message 2101 so the marquee is set through the handler. No records or an empty title sends
     * nothing.
     */
    private void initAppNotice() {
        String url = "https://www.player.example/mapi/article/list?groupName=客户端公告&pageNum=1&pageSize=1";
        Map<String, Object> params = new HashMap<>();
        HttpUtil.post(url, params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(Call call, Object response) {
                try {
                    JSONObject resp = (JSONObject) response;
                    LogUtil.info(TAG, "initAppNotice handleResponse={}", resp.toString());
                    if (resp != null) {
                        if (resp.has("params")) {
                            JSONObject params = resp.getJSONObject("params");
                            if (params.has("records") && params.getJSONArray("records").length() > 0) {
                                JSONObject record = (JSONObject) params.getJSONArray("records").get(0);
                                if (record != null && !"".equals(record.getString("title"))) {
                                    Message msg = Message.obtain();
                                    msg.what = 2101;
                                    msg.obj = record.getString("title");
                                    MellenorApplication.getHandler().sendMessage(msg);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception in parsing, such as a missing key that makes getJSONObject or
                    // getString throw, is only logged, and the notice stays empty.
                    LogUtil.error(TAG, e, "initAppNotice handleResponse error={}", e.getMessage());
                }
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(Call call, IOException e) {
                LogUtil.error(TAG, e, "initAppNotice error={}", e.getMessage());
            }
        });

    }


    /**
     * Only the empty string counts as no token. Any other stored value starts loginByToken with
     * the silent flag and returns true.
     */
    private boolean hasLoginToken() {
        String localToken = SpUtil.get(getApplicationContext(), SpUtil.TOKEN);
        if (!"".equals(localToken)) {
            ApiUtil.loginByToken(localToken, true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The typed code must be exactly six characters, so "12345" shows a toast and sends nothing. A
     * null code skips the length check.
     */
    private void submitDisplayCode(String deviceId, String showCode) {
        if (showCode != null && showCode.length() !=6) {
            ToastUtil.show(getApplicationContext(), "展示码由6位数字组成，请确认输入是否正确");
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("deviceId", deviceId);
        params.put("showCode", showCode);
        LogUtil.info(TAG, "submitDisplayCode deviceId=" + deviceId + ",showCode=" + showCode);
        String url = "https://www.player.example/mapi/client/bindByShowCode";
        // A reply with code 1 counts as success. optInt defaults to 0, so a reply without a code
        // counts as failure.
        HttpUtil.post(url, params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(Call call, Object response) {
                JSONObject resp = (JSONObject) response;
                if (resp != null && resp.optInt("code", 0) == 1) {
                    LogUtil.info(TAG, "submitDisplayCode success");
                    Message msg = Message.obtain();
                    msg.what = 1301;
                    // The reply's params string is used as the token. Case 1301 in the listener
                    // logs in with it.
                    msg.obj = resp.optString("params");
                    MellenorApplication.getHandler().sendMessage(msg);
                } else {
                    LogUtil.error(TAG, getApplicationContext(), "submitDisplayCode fail=" + response);
                    Message msg = Message.obtain();
                    msg.what = 1302;
                    MellenorApplication.getHandler().sendMessage(msg);
                    // On failure message 1302 also shows its own toast, so two failure toasts
                    // appear.
                    ToastUtil.show(getApplicationContext(), "绑定失败，请确认输入是否正确");
                }
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(Call call, IOException e) {
                LogUtil.error(TAG, getApplicationContext(), e, "Login By DisplayCode " +
                        "onFailure: " + e.getMessage() + " " + new Date().toString());
                Message msg = Message.obtain();
                msg.what = 1302;
                MellenorApplication.getHandler().sendMessage(msg);
                ToastUtil.show(getApplicationContext(), "绑定失败，请稍后再试");
            }
        });
    }

    /**
     * Dispatch on message codes: 11xx login results, 12xx QR code load, 1301/1302 received token,
     * 14xx playlist load, 2101 notice text and 2201 the binding timeout.
     */
    private void initListener() {
        handlerListener = new HandlerListener() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1101:
                        LogUtil.info(TAG, "MSG_LOGIN_SUCC");
                        ToastUtil.show(getApplicationContext(), "绑定成功，正在加载内容");
                        // The token is saved before the playlist loads, so the next start finds it
                        // in hasLoginToken and logs in silently.
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, (String) msg.obj);
                        ApiUtil.loadPlayList((String) msg.obj);
                        break;
                    case 1102:
                        LogUtil.error(TAG, getApplicationContext(), "MSG_LOGIN_FAIL");
                        // A failed login relaunches the launch activity, which shows a fresh
                        // binding screen.
                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        break;
                    case 1111:
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功");
                        ApiUtil.loadPlayList((String) msg.obj);
                        break;
                    case 1112:
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_FAIL");
                        // The rejected token is cleared so the next start does not try it again
                        // and falls back to binding.
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                        ToastUtil.show(getApplicationContext(), "登录令牌已失效，请重新绑定");
                        break;
                    case 1201:
                        LogUtil.info(TAG, "load qrcode success");
                        byte[] bitmapArray = (byte[]) msg.obj;
                        // BitmapFactory returns null for bytes it cannot decode, and the image
                        // view is then given null.
                        Bitmap qrCode = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.length);
                        imageQrcode = findViewById(R.id.imageQrcode);
                        imageQrcode.setImageBitmap(qrCode);
                        break;
                    case 1202:
                        String deviceCode = (String) msg.obj;
                        // Each 1202 starts a new Timer that requests the QR code again after 3 s and
                        // then ends its thread. A further failure schedules another retry the same
                        // way. The Timer is not tied to the handler, so clearing the handler in
                        // onPause does not stop a retry that is already scheduled.
                        final Timer retryTimer = new Timer();
                        retryTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                LogUtil.info(TAG, "MSG_LOGIN_QRCODE_FAIL deviceCode={}", deviceCode);
                                ApiUtil.loadQrCode(deviceCode);
                                retryTimer.cancel();
                            }
                        }, 3000);
                        break;
                    case 2201:
                        ToastUtil.show(getApplicationContext(), "绑定超时，二维码已更新");
                        // 2分钟超时后，重启Activity
                        Intent relaunchIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                        relaunchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(relaunchIntent);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        // Ends the current process right after the relaunch intent and finish have
                        // been issued.
                        System.exit(0);
                        break;
                    case 1301:
                        LogUtil.info(TAG, "MSG_RECEIVED_TOKEN_SUCC");
                        // The token arrives either from the display-code reply or from the socket
                        // bind event. Here it is passed with the silent flag off.
                        ApiUtil.loginByToken((String) msg.obj, false);
                        break;
                    case 1302:
                        ToastUtil.show(getApplicationContext(), "绑定失败，请稍后再试。");
                        LogUtil.error(TAG, getApplicationContext(), "MSG_RECEIVED_TOKEN_FAIL " + msg.obj);
                        break;
                    case 1401:
                        try {
                            LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC");
                            ToastUtil.show(getApplicationContext(), "获取内容成功");
                            // This message carries a fastjson object, unlike the org.json replies
                            // elsewhere. A failed cast or any other exception is caught and
                            // logged, and the screen stays open.
                            com.alibaba.fastjson.JSONObject jsonObj = (com.alibaba.fastjson.JSONObject) msg.obj;
                            // The token and playlist are null when absent. This screen
                            // finishes only after the play screen has been started.
                            Intent playIntent = new Intent(MellenorActivity.this, PlayActivity.class);
                            playIntent.putExtra("token", jsonObj.getString("token"));
                            playIntent.putExtra("playlist", jsonObj.getString("params"));
                            startActivity(playIntent);
                            finish();
                            overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        } catch (Exception e) {
                            LogUtil.error(TAG, getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC PARSE ERROR msg={}",
                                    msg.obj);
                        }
                        break;
                    case 1402:
                        ToastUtil.show(getApplicationContext(), "加载内容失败");
                        LogUtil.error(TAG, getApplicationContext(), "MSG_PLAYLIST_LOAD_FAIL ERROR msg={}", msg.obj);
                        break;
                    case 2101:
                        // Selection is set after the text and speed so the marquee runs with the
                        // new notice.
                        txtAppNotice = findViewById(R.id.txtAppNotice);
                        txtAppNotice.setText(String.valueOf(msg.obj));
                        txtAppNotice.setMarqueeSpeed(5);
                        txtAppNotice.setSelected(true);
                        break;
                }
            }
        };
        // The application handler forwards its messages here. onPause clears pending messages but
        // leaves this listener registered.
        MellenorApplication.setOnHandlerListener(handlerListener);
    }

    /**
     * Repaints all nine keys each time. Only the key whose id matches and is active turns blue, so
     * losing focus (isActive false) resets every key, including itself.
     */
    private void setCodeButtonActive(View codeButton, boolean isActive) {
        Button[] codeButtons = new Button[]{btnCode1, btnCode2, btnCode3, btnCode4, btnCode5, btnCode6,
                btnCode7, btnCode8, btnCode9};
        for (Button codeBtn: codeButtons) {
            if (codeBtn.getId() == codeButton.getId() && isActive) {
                codeBtn.setBackgroundColor(Color.parseColor("#2D93FC"));
                codeBtn.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                codeBtn.setBackgroundColor(Color.parseColor("#F5F5F5"));
                codeBtn.setTextColor(Color.parseColor("#000000"));
            }
        }
    }

    /**
     * Index i pairs each tab button with its layout. The matching tab is highlighted and its
     * layout shown, and the others are hidden.
     */
    private void setTabButtonActive(View tabButton, boolean isActive) {
        int[] tabLayoutIds = new int[] {R.id.loginQrcode, R.id.loginDeviceCode, R.id.loginDisplayCode};
        Button[] tabButtons = new Button[] {btnLoginByQrCode, btnLoginByDeviceCode, btnLoginByDisplayCode};
        for (int i=0; i < tabButtons.length; i++) {
            if (tabButtons[i].getId() == tabButton.getId()) {
                tabButtons[i].setBackgroundColor(Color.parseColor("#FFFFFF"));
                tabButtons[i].setTextColor(Color.parseColor("#2D93FC"));
                findViewById(tabLayoutIds[i]).setVisibility(View.VISIBLE);
            } else {
                tabButtons[i].setBackgroundColor(Color.parseColor("#2D93FC"));
                tabButtons[i].setTextColor(Color.parseColor("#FFFFFF"));
                findViewById(tabLayoutIds[i]).setVisibility(View.GONE);
            }
        }
    }

    private void initSocketIO(String deviceCode) {
        try {
            // Without a device code no socket is made, and onResume then never tries to reconnect
            // because mSocket stays null.
            if(deviceCode == null || "".equals(deviceCode)){
                LogUtil.error(TAG, getApplicationContext(), "Socket.IO deviceCode empty");
                return;
            }
            // The device code travels in the query string of the connection URL. The BIND listener
            // is attached after connect is called.
            mSocket = IO.socket("https://www.player.example:8388?deviceCode=" + deviceCode);
            mSocket.connect();
            mSocket.on(SOCKETIO_EVENT, onNewMessage);
            if (LogUtil.IS_DEBUG) {
                // Debug builds hand the socket to LogUtil for sending debug info.
                LogUtil.enableSendDebugInfo(mSocket);
            }
            LogUtil.info(TAG, "Socket.IO init success deviceCode={}", deviceCode);
        } catch (Exception e) {
            LogUtil.error(TAG, getApplicationContext(), e, "Socket.IO init error deviceCode={}",
                    deviceCode);
        }
    }

    /**
     * Back opens a confirm dialog. Exit calls finishAffinity, which finishes this activity and
     * those below it in the task. super.onKeyDown is never called, and false is returned for every
     * key.
     */
    @Override
    public boolean onKeyDown(int keyCoder, KeyEvent keyEvent) {
        if (keyCoder == KeyEvent.KEYCODE_BACK ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MellenorActivity.this);
            builder.setTitle(R.string.menu_prompt).setMessage(R.string.menu_next);
            builder.setPositiveButton(R.string.menu_exit, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    MellenorActivity.this.finishAffinity();
                }
            });
            builder.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
        return false;
    }

    /**
     * Only a first argument whose type is "2" is treated as a bind. Its param becomes the token in
     * message 1301, and other types are ignored. The work goes through the application handler
     * rather than touching views here.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args.length + " " + args.toString());
            if (args.length > 0) {
                if ("2".equals(SocketIOUtil.getType(args[0]))) {
                    Message msg = Message.obtain();
                    msg.what = 1301;
                    msg.obj = SocketIOUtil.getParam(args[0]);
                    MellenorApplication.getHandler().sendMessage(msg);
                    LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND received");
                }
            } else {
                LogUtil.error(TAG, getApplicationContext(), "SocketIO onNewMessage error" + args.toString());
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Paused without being stopped, onStart does not run again: reconnect and restart the
        // 2-minute timeout that onPause removed.
        if (mSocket != null && !mSocket.hasListeners(SOCKETIO_EVENT)) {
            initSocketIO(getIntent().getStringExtra("deviceCode"));
            MellenorApplication.getHandler().sendEmptyMessageDelayed(2201, 2*60*1000);
        }
        // Analytics page timing, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if(mSocket != null) {
                // Removing the listener is what makes hasListeners false, which onResume uses as
                // the signal to reconnect.
                mSocket.off(SOCKETIO_EVENT, onNewMessage);
                if(mSocket.connected()) {
                    mSocket.disconnect();
                }
                LogUtil.info(TAG, "SocketIO " + SOCKETIO_EVENT + " disconnect");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clears every pending message on the shared application handler, including the 2-minute
        // timeout and any undelivered login or QR results. onResume schedules the timeout again
        // only when it reconnects the socket.
        MellenorApplication.getHandler().removeCallbacksAndMessages(null);
        MobclickAgent.onPause(this);
    }
}
