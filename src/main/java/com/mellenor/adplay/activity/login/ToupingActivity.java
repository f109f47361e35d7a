/*
 * Shows a device-binding screen with a QR code built from the device id and channel data, a
 * version label and a scrolling notice, then waits for a bind token pushed over Socket.IO. The
 * screen reacts to numbered Messages on the application's shared handler. Socket events and the
 * notice request post them here, and login and playlist outcomes are handled under further codes
 * in one listener switch. A socket token starts a login, a login success loads the playlist, and a
 * loaded playlist starts PlayActivity and closes this screen. The socket and the 120-second QR
 * refresh timer exist only between onStart (or a pause-only onResume) and onPause.
 */
package com.mellenor.adplay.activity.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.umeng.analytics.MobclickAgent;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.activity.views.MarqueeTextView;
import com.mellenor.adplay.components.Constants;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ToupingActivity extends BaseActivity {

    private static final String TAG = "ToupingActivity";
    private Button btnChangeChannel;
    private MarqueeTextView txtHardwareNumber;
    private Socket mSocket;
    /**
     * Registration in initSocketIO, removal in onPause and the listener check in onResume all read
     * this field, so they must keep naming the same event.
     */
    private String SOCKETIO_EVENT = "TOUPING";
    private ImageView agentImageQrcode;
    private TextView txtAgentClientVersion;
    /**
     * Read once in onCreate and used in the QR URL, the socket query string and the stored-token
     * login, so it must be set before hasLoginToken and initView run.
     */
    private String hardwareNumber;
    private HandlerListener handlerListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_touping);
        hardwareNumber = DeviceUtil.getDeviceId(this);
        btnChangeChannel=findViewById(R.id.btnChannelMellenor);

        // ORs the underline bit into the existing paint flags instead of replacing them, so the
        // other text flags are kept.
        btnChangeChannel.setPaintFlags(btnChangeChannel.getPaintFlags()
                | Paint.UNDERLINE_TEXT_FLAG);
        btnChangeChannel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The channel choice is persisted before the relaunch so the restarted app reads
                // "MELLENOR".
                SpUtil.set(ToupingActivity.this.getApplicationContext(), "CHANNEL", "MELLENOR");
                // Relaunches the app from its launcher entry. CLEAR_TOP removes activities above
                // an existing instance of that entry, and finish() keeps this screen off the back
                // stack.
                Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }
        });


        btnChangeChannel.setOnFocusChangeListener(new View.OnFocusChangeListener(){

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The text colour is the only focus cue this listener sets: red while focused,
                // white otherwise.
                if(hasFocus){
                    btnChangeChannel.setTextColor(getResources().getColor(R.color.colorRed2));
                }else{
                    btnChangeChannel.setTextColor(getResources().getColor(R.color.colorWhite));
                }
            }
        });

        // The check also starts a silent login as a side effect when a token is stored; the toast
        // only reports that start.
        if (hasLoginToken()){
            ToastUtil.show(getApplicationContext(), "正在自动登录");
            LogUtil.info(TAG, "Login with local token.");
        }

        initView();
    }



    @Override
    protected void onStart() {

        super.onStart();

        // The listener is installed before the socket connects, so a 1301 posted by an early
        // socket event has a receiver.
        initListener();

        initSocketIO();

        // Requests only the first notice (page size 1); its title comes back here as message 2101.
        initAppNotice();



        //二维码到时更新
        MellenorApplication.getHandler().sendEmptyMessageDelayed(2201, 1000*120);

    }

    public void initView(){
        agentImageQrcode=findViewById(R.id.agentImageQrcode);
        String qrcode= Constants.API_CHANNEL_QRCODE+"?hwCode="+hardwareNumber+"&channelCode="+ PackageUtil.getChannelName(this)+"&channelName="+Constants.CHANNEL_NAME+"&clientVersion="+Constants.CLIENT_VERSION;
        // Glide ties the request to the ImageView's lifecycle and scales the image to fit inside
        // the view.
        Glide.with(agentImageQrcode).load(qrcode).fitCenter().into(agentImageQrcode);
        txtAgentClientVersion=findViewById(R.id.txtAgentClientVersion);
        txtAgentClientVersion.setText("Ver："+PackageUtil.getVersionName(this));
        LogUtil.info(TAG, "initView version={},qrcode={}",PackageUtil.getVersionName(this),qrcode);
    }

    private void initAppNotice() {
        String url="https://media-host.example/mapi/article/list?groupName=客户端公告&pageNum=1&pageSize=1";
        Map<String,String> map=new HashMap<>();
        // This callback touches no views; it hands the title over as a Message so the handler's
        // listener updates the text.
        HttpUtil.post(url,map, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(okhttp3.Call call, Object response) {

                try{
                    JSONObject ret=(JSONObject)response;
                    LogUtil.info(TAG, "initAppNotice handleResponse={}",ret.toString());
                    if (ret==null) return;
                    // Expected shape is {params:{records:[{title:...}]}}. Each missing level ends
                    // the callback without posting anything.
                    if (ret.has("params")){
                        JSONObject para=ret.getJSONObject("params");
                        if (para.has("records")){
                            if (para.getJSONArray("records").length()>0){
                                JSONObject playlist=(JSONObject) para.getJSONArray("records").get(0);
                                // A record with an empty title posts nothing, and a record without
                                // a title key throws a JSONException that lands in the catch
                                // below.
                                if (playlist!=null&&!"".equals(playlist.getString("title"))&&playlist!=null){
                                    Message msg = Message.obtain();
                                    msg.what = 2101;
                                    msg.obj = playlist.getString("title");
                                    MellenorApplication.getHandler().sendMessage(msg);
                                }
                            }
                        }
                    }

                } catch (Exception e ) {
                    LogUtil.error(TAG, e,"initAppNotice handleResponse error={}",e.getMessage());
                }

            }


        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(okhttp3.Call call, IOException e) {
                LogUtil.error(TAG, e,"initAppNotice error={}",e.getMessage());
            }
        });
    }

    //本地登录
    private boolean hasLoginToken() {
        // Any non-empty stored token counts. The login sends the hardware number, not the stored
        // token, in silent mode (true).
        if(!"".equals(SpUtil.get(getApplicationContext(),SpUtil.TOKEN)))
        {
            ApiUtil.loginByhwCode(hardwareNumber,true);
            return true;
        }
        return false;
    }

    private void initSocketIO() {
        try {

            // A fresh client is created on every call, with the device id in the deviceCode query
            // parameter; the previous client is not reused.
            mSocket = IO.socket("https://media-host.example:8388"+"?deviceCode="+hardwareNumber);
            mSocket.connect();

            // Each onStart (or onResume after a pause alone) builds a new socket and listener
            // registration; onPause removes the listener and disconnects, so the two must stay
            // paired.
            mSocket.on(SOCKETIO_EVENT, onNewMessage);
            if (LogUtil.IS_DEBUG) {
                LogUtil.enableSendDebugInfo(mSocket);
            }

            LogUtil.info(TAG, "Socket.IO init success deviceCode={}",hardwareNumber);
        } catch (Exception e) {
            // If creating the client throws, mSocket keeps whatever it held before, which may be
            // null; onPause and onResume both check for that.
            LogUtil.error(TAG, this.getApplicationContext(), e, "Socket.IO init error deviceCode={}",hardwareNumber);
        }

    }

    /**
     * Socket.IO delivers events off the main thread, so this listener never touches views and only
     * forwards the bind token through the shared handler as 1301.
     */
    private Emitter.Listener onNewMessage = new Emitter.Listener() {

        @Override
        public void call(Object... args) {


            LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args.length+" "+args.toString());
            // An event with no arguments is only logged.
            if (args.length > 0) {
                    // type "2" carries the bind token
                    if ("2".equals(SocketIOUtil.getType(args[0]))) {
                        Message msg = Message.obtain();
                        msg.what = 1301;
                        // The result of getParam on the first argument becomes msg.obj and is
                        // later cast to String in case 1301.
                        msg.obj=SocketIOUtil.getParam(args[0]);
                        MellenorApplication.getHandler().sendMessage(msg);
                        LogUtil.info(TAG, "SocketIO onNewMessage SOCKETIO_MSG_BIND =" + args[0].toString());
                    }
            } else {
                LogUtil.error(TAG, ToupingActivity.this.getApplicationContext(), "SocketIO onNewMessage error" + args.toString());
            }



        }

    };

    //初始化监听器
    private void initListener() {
        handlerListener = new HandlerListener() {
            @Override
            public void handleMessage(Message msg) {

                // Each case is a message code; any code not listed passes through the switch with
                // no effect.
                switch (msg.what) {


                    case 1101: // login succeeded
                        //write local
                        LogUtil.info(TAG, "MSG_LOGIN_SUCC hwcode={}",(String)msg.obj);
                        ToastUtil.show(getApplicationContext(), "登录成功，正在加载内容");
                        // Storing the value carried by the success message makes hasLoginToken
                        // true on the next launch.
                        SpUtil.set(getApplicationContext(),SpUtil.TOKEN,(String)msg.obj);
                        ApiUtil.loadPlayList((String)msg.obj);
                        break;

                    case 1102: // login failed
                        LogUtil.error(TAG, ToupingActivity.this.getApplicationContext(), "MSG_LOGIN_FAIL");

                        // A failed login restarts the app from its launcher entry instead of
                        // staying on this screen.
                        Intent intent =getPackageManager().getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                        break;

                    case 1111: // silent login succeeded
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_SUCC");
                        ToastUtil.show(getApplicationContext(), "登录成功");
                        // Unlike 1101, the token is not written again here.
                        ApiUtil.loadPlayList((String)msg.obj);

                        break;

                    case 1112: // silent login failed
                        LogUtil.info(TAG, "MSG_LOGIN_SILENCE_FAIL");
                        // Clearing the stored token makes hasLoginToken false, so later launches
                        // skip the automatic login.
                        SpUtil.set(getApplicationContext(),SpUtil.TOKEN,"");

                        ToastUtil.show(getApplicationContext(), "登录令牌已失效，请重新绑定屏幕。");


                        break;

                    case 1401: // playlist loaded

                            try {

                                LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC",msg.obj);
                                ToastUtil.show(getApplicationContext(), "获取内容成功");
                                // msg.obj must be a fastjson JSONObject, not an org.json one. Any
                                // other type throws ClassCastException, which the catch only logs,
                                // and the screen stays open.
                                com.alibaba.fastjson.JSONObject data=(com.alibaba.fastjson.JSONObject)msg.obj;
                                Intent playIntent = new Intent(ToupingActivity.this, PlayActivity.class);
                                // Missing keys give null extras (fastjson getString).
                                playIntent.putExtra("token", data.getString("token"));
                                // The params value is handed on as a string, not as a parsed
                                // object.
                                playIntent.putExtra("playlist", data.getString("params"));
                                startActivity(playIntent);
                                finish();
                                overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                            } catch (Exception e) {
                                LogUtil.error(TAG, ToupingActivity.this.getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC PARSE ERROR msg={}", msg.obj);
                            }


                        break;

                    case 1402: // playlist load failed
                        ToastUtil.show(getApplicationContext(), "加载内容失败");
                        LogUtil.error(TAG, ToupingActivity.this.getApplicationContext(), "MSG_PLAYLIST_LOAD_FAIL ERROR msg={}",msg.obj);
                        break;


                    case 2101: // app notice
                        // A null title leaves the notice view unchanged.
                        if (msg.obj!=null){
                            txtHardwareNumber = findViewById(R.id.txtToupingHardwareNumber);
                            txtHardwareNumber.setText(String.valueOf(msg.obj));
                            txtHardwareNumber.setMarqueeSpeed(5);
                            // Selecting the view is what lets a marquee-style TextView start
                            // scrolling.
                            txtHardwareNumber.setSelected(true);
                        }

                        break;
                    // Fires 120 000 ms (1000*120) after onStart or a pause-only onResume, but only
                    // if the screen was not paused in between, because onPause clears the queue.
                    // It relaunches the app and then ends the process.
                    case 2201: // refresh QR code

                        ToastUtil.show(getApplicationContext(), "绑定超时，二维码已更新");

                        Intent i =getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(i);
                        finish();
                        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

                        System.exit(0);
                        break;

                    case 1301: // token received over Socket.IO
                        LogUtil.info(TAG, "MSG_RECEIVED_TOKEN_SUCC msg={}",(String)msg.obj);
                        // The socket-supplied value is used as the login code in non-silent mode
                        // (false), unlike the stored-token path in hasLoginToken.
                        ApiUtil.loginByhwCode((String)msg.obj,false);
                        break;


                }
            }
        };
        // Installing the listener on the application-wide handler lets messages posted from socket
        // and HTTP callbacks reach this switch.
        MellenorApplication.setOnHandlerListener(handlerListener);
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the back key opens the exit dialog, and every key, back included, returns false
        // from this method.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_prompt)
                    .setMessage(R.string.menu_next);
            builder.setNeutralButton(R.string.menu_exit,
                    new DialogInterface.OnClickListener() {


                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // finishAffinity closes this activity and the activities below it in
                            // the task that share its affinity.
                            finishAffinity();
                        }


                    });
            builder.setNegativeButton(R.string.menu_cancle,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.cancel();
                        }

                    });
            builder.create().show();

        }

        return false;
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Paused without being stopped, onStart does not run again: reconnect and restart the QR
        // refresh timer that onPause removed.
        if (mSocket != null && !mSocket.hasListeners(SOCKETIO_EVENT)) {
            initSocketIO();
            MellenorApplication.getHandler().sendEmptyMessageDelayed(2201, 1000*120);
        }
        // Analytics session tracking, paired with MobclickAgent.onPause in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mSocket is null when initSocketIO never ran or its client creation threw.
        if(mSocket!=null){
            try {
                // The onResume check looks for exactly this missing listener when deciding whether
                // to reconnect.
                mSocket.off(SOCKETIO_EVENT, onNewMessage);
                if(mSocket.connected()){
                    mSocket.disconnect();
                }
                LogUtil.info(TAG, "SocketIO "+SOCKETIO_EVENT+" disconnect");
            } catch (Exception e)
            {
                e.printStackTrace();
            }


        }
        // Clears every pending message on this handler, including the 2201 QR refresh posted in
        // onStart; onStart, or onResume after a pause alone, posts it again, so each visible stint
        // gets a fresh 120-second timer, and queued login or playlist results are dropped while
        // paused.
        MellenorApplication.getHandler().removeCallbacksAndMessages(null);
        MobclickAgent.onPause(this);
    }
}
