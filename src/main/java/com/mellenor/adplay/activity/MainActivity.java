/*
 * Plays a playlist of programs across a main fragment area, a floating image window and a
 * scrolling marquee bar, and keeps a Socket.IO connection open for remote commands and play
 * reports. On every resume the activity shows a loading fragment, registers a handler listener
 * with the application class, reads the playlist (from the launching intent or through ApiUtil)
 * once storage permission is settled, connects the socket and starts a heartbeat timer.
 * loadPlaylist either sorts programs into the three lists or launches a single full-screen
 * program. ResourceLoadThread then preloads the resources and starts playback once every one has
 * finished. Playback advances through handler messages 1601, 1602 and 1603, which call
 * playNextProgram, and reloaded playlists arrive as message 1401 and go back through loadPlaylist.
 */
package com.mellenor.adplay.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.finogeeks.lib.applet.anim.FadeInAnim;
import com.finogeeks.lib.applet.client.FinAppClient;
import com.finogeeks.lib.applet.interfaces.FinCallback;
import com.finogeeks.lib.applet.sdk.api.request.IFinAppletRequest;
import com.tencent.smtt.sdk.QbSdk;
import com.umeng.analytics.MobclickAgent;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.activity.views.MarqueeTextView;
import com.mellenor.adplay.activity.views.fragments.ImageFragment;
import com.mellenor.adplay.activity.views.fragments.LiveFragment;
import com.mellenor.adplay.activity.views.fragments.VideoFragment;
import com.mellenor.adplay.activity.views.fragments.WebFragment;
import com.mellenor.adplay.activity.views.fragments.sys.LoadingFragment;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.components.listener.HandlerListener;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.DateUtil;
import com.mellenor.adplay.utils.DeviceUtil;
import com.mellenor.adplay.utils.GlideUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.PackageUtil;
import com.mellenor.adplay.utils.SocketIOUtil;
import com.mellenor.adplay.utils.SpUtil;
import com.mellenor.adplay.utils.ToastUtil;
import com.mellenor.adplay.utils.VideoCacheManager;

import org.json.JSONArray;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    /**
     * Event names for socket emits: the heartbeat timer sends HEART_EVENT and sendProgramLog sends
     * PROGRAM_EVENT, each with a JSON string payload.
     */
    private static String HEART_EVENT = "THROB";//在线状态通知
    private static String PROGRAM_EVENT = "ADLOG";//节目播放事件回调

    //用于记录各展示区域当前节目播放的位置
    private Map<Integer, Integer> playInfo = new ConcurrentHashMap<>();

    /**
     * Created on the first showFloat call and reused afterwards. Message 1802, stopFloatAndMarquee
     * and onDestroy only dismiss it, so the same window and floatView are shown again for later
     * programs.
     */
    private PopupWindow floatWindow;//副屏悬浮窗
    private View floatView;
    /**
     * Created lazily in showMarquee with full width and content height. marqueeView and
     * marqueeTextView are inflated once and reused, so only the text, size, speed and colors
     * change from one program to the next.
     */
    private PopupWindow marqueeWindow;//跑马灯悬浮窗
    private View marqueeView;
    private MarqueeTextView marqueeTextView;

    /**
     * Recreated in sendOnlineNotify on every resume after the previous timer is cancelled, and
     * cancelled in onDestroy.
     */
    private Timer heartTimer;//定时上报在线状态任务
    /**
     * Stays null until the first heartbeat tick. checkProgramLastUpdate then compares it with the
     * current date so the playlist is reloaded once the day changes.
     */
    private Date lastListUpdate = null;//节目单更新时间
    /**
     * Throttle marker for sendProgramLog. It advances even when the socket turns out to be
     * disconnected, so a skipped send still opens a new three-second window.
     */
    private Date lastSendTime;//上一次发送节目单日志时间
    /**
     * Set whenever loadPlaylist shows a full-screen app program (web, live or mini app) and never
     * cleared there. The socket applet-reload command needs it for the mini app id.
     */
    private Program lastListType4Program;//上一次播放的全屏节目

    /**
     * Holds either the login token or the hardware code, chosen in onCreate by the version flag in
     * Constants. It is passed to every API call, the socket query string, the heartbeat and the
     * play logs.
     */
    private String TOKEN;

    //主屏、副屏、跑马灯节目
    private List<Program> mainPrograms;
    /**
     * Each loadPlaylist call rebuilds these lists as new objects. playNextProgram and the preload
     * completion read them, so they are non-null once a playlist has been parsed.
     */
    private List<Program> floatPrograms;
    private List<Program> marqueePrograms;

    //主屏展示区域
    private WebFragment webFragment;
    /**
     * Kept so showMain can reuse an already attached image or video fragment for a repeated URL.
     * Message 1401 nulls the image and video fields so a reloaded playlist always gets fresh
     * fragments.
     */
    private ImageFragment imageFragment;
    private VideoFragment videoFragment;
    private LiveFragment liveFragment;

    //资源预加载
    private ResourceLoadThread resourceLoadThread;
    /**
     * Static counters shown by showLoadingProcess as [loaded/total]. startPreload resets them, and
     * only successful loads raise the loaded count, so the text can finish at, for example, [2/3]
     * when one resource failed.
     */
    private static int PROGRAM_PRELOAD_COUNT = 0;//预加载完成资源数
    private static int PROGRAM_TOTAL_COUNT = 0;//预加载总资源数

    //副屏图片
    private ImageView imgView;

    //SocketIO
    private Socket mSocket;

    //Handler事件监听器（Application只弱引用持有）
    private HandlerListener handlerListener;

    //SocketIO的指令监听器
    private Emitter.Listener onNewMessage = new Emitter.Listener() {
        // Dispatches on the type string that SocketIOUtil.getType extracts from the first
        // argument. Unknown types only reach the final log line. Any exception, such as a
        // non-numeric rotation parameter, is caught and logged instead of propagating into the
        // socket library.
        @Override
        public void call(final Object... args) {
            try {
                if (args.length > 0) {
                    String eventType = SocketIOUtil.getType(args[0]);
                    if("1".equals(eventType)){
                        //收到重载播放单通知
                        ApiUtil.loadPlayList(TOKEN);
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_RELOAD ="+args[0].toString());
                    }else if("15".equals(eventType)){
                        //收到重载小程序通知
                        if(lastListType4Program != null){
                            JSONObject appletInfo = new JSONObject();
                            appletInfo.put("name","onAppletDataUpdate");
                            appletInfo.put("time",new Date().toString());
                            FinAppClient.INSTANCE.getAppletApiManager().sendCustomEvent(lastListType4Program.getMiniAppId(),appletInfo.toJSONString());
                            LogUtil.info(TAG,"SOCKETIO_MSG_APPLET_RELOAD sendCustomEvent params={}",appletInfo.toJSONString());
                        }
                    }else if("3".equals(eventType)){
                        //收到解除绑定通知
                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                        SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING, "");
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_UNBIND ="+args[0].toString());

                        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        MainActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    }else if("4".equals(eventType)){
                        //开启远程调试
                        LogUtil.enableSendDebugInfo(mSocket);
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_ENABLE_DEBUG");
                    }else if("5".equals(eventType)){
                        //关闭远程调试
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_DISABLE_DEBUG");
                        LogUtil.disableSendDebugInfo();
                    }else if("12".equals(eventType)){
                        //收到更改屏幕方向消息
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_ROTATION orientation={}",SocketIOUtil.getParam(args[0]));
                        // The parameter is parsed as an int and mapped to an activity orientation
                        // constant. The constant is stored and applied, then the resolution is
                        // recomputed and uploaded and the playlist reloaded so content matches the
                        // new size.
                        int orientation = DeviceUtil.getScreenOrientationByConfig(Integer.parseInt(SocketIOUtil.getParam(args[0])));
                        SpUtil.set(getApplicationContext(),Constants.SCREEN_ORIENTATION_SETTING,String.valueOf(orientation));
                        setRequestedOrientation(orientation);
                        resetScreenResolution();
                        ApiUtil.updateResolution(TOKEN,Constants.SCREEN_WIDTH,Constants.SCREEN_HEIGHT);
                        ApiUtil.loadPlayList(TOKEN);
                        LogUtil.info(TAG,"SOCKETIO_MSG_ROTATION orientation={},width={},height={}",orientation,Constants.SCREEN_WIDTH,Constants.SCREEN_HEIGHT);
                    }else if("8".equals(eventType)){
                        //收到展示消息通知
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_MESSAGE message={}",SocketIOUtil.getParam(args[0]));
                        // The 3001 branch of the handler listener shows this text in an alert
                        // dialog.
                        MellenorApplication.sendMessage(3001, 0L, SocketIOUtil.getParam(args[0]));
                    }else if("10".equals(eventType)){
                        //收到退出应用消息
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_EXIT");
                        // Finishes this activity and every activity below it in the same task.
                        MainActivity.this.finishAffinity();
                    }else if("13".equals(eventType)){
                        //收到重启应用消息
                        try {
                            LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_RESTART");
                            // A PendingIntent for the launch activity is scheduled with
                            // AlarmManager ten milliseconds ahead before every activity is
                            // finished, so the app starts again after it closes.
                            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
                            PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mStartActivity, 0);
                            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, mPendingIntent);
                            MainActivity.this.finishAffinity();
                        } catch (Exception e) {
                            LogUtil.error(TAG,e,"SocketIO onNewMessage SOCKETIO_MSG_RESTART error={}",e.getMessage());
                        }
                    }else if("14".equals(eventType)){
                        //收到获取系统信息消息
                        LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_CHECK");
                        try{
                            // The report is built only while the socket is connected; otherwise
                            // the command does nothing beyond the earlier log line.
                            if(mSocket != null && mSocket.connected()){
                                org.json.JSONObject json = new org.json.JSONObject();
                                json.put("Token",TOKEN);
                                json.put("DeviceId",DeviceUtil.getDeviceId(getApplicationContext()));
                                json.put("DeviceInfo",DeviceUtil.getBrand()+" - "+DeviceUtil.getModel());
                                json.put("ScreenOrientation",DeviceUtil.getScreenOrientation(getApplicationContext()));
                                json.put("ScreenWidth",Constants.SCREEN_WIDTH);
                                json.put("ScreenHeight",Constants.SCREEN_HEIGHT);
                                json.put("ClientVersion",Constants.CLIENT_VERSION);
                                json.put("ClientChannel",Constants.CHANNEL_NAME);
                                json.put("ClientTime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                                // Counts fall back to 0 while the lists are still null, that is,
                                // before any playlist has been parsed.
                                json.put("Programs_Main",mainPrograms==null?0:mainPrograms.size());
                                json.put("Programs_Float",floatPrograms==null?0:floatPrograms.size());
                                json.put("Programs_Marquee",marqueePrograms==null?0:marqueePrograms.size());
                                json.put("QbSdk.getTbsVersion()",QbSdk.getTbsVersion(getApplicationContext()));
                                mSocket.emit("ANDROID_LOGS",json.toString());
                                LogUtil.info(TAG,"SocketIO onNewMessage SOCKETIO_MSG_CHECK Info={}",json.toString());
                            }
                        } catch (Exception e) {
                            LogUtil.error(TAG,e,"SocketIO onNewMessage SOCKETIO_MSG_CHECK error={}",e.getMessage());
                        }
                    }
                    // Logs every received message, whether its type was handled above or not.
                    LogUtil.info(TAG,"msg={},len={},{},{}", args[0].toString(), args.length,
                            SocketIOUtil.getType(args[0]), SocketIOUtil.getParam(args[0]));
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error(TAG,e,"SocketIO onNewMessage Handler error={}", e.getMessage());
            }
        }
    };

    /**
     * Validates the launch extras: when both token and hwCode are null or empty, it shows an error
     * toast and finishes. The rest of the setup happens in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //1.读取登录token，若无则提示参数错误
        Intent intent = getIntent();
        String token = intent.getStringExtra("token");
        String hwCode = intent.getStringExtra("hwCode");

        if((token == null || "".equals(token)) && (hwCode == null || "".equals(hwCode))){
            ToastUtil.show(getApplicationContext(),"参数传递错误");
            LogUtil.error(TAG,getApplicationContext(),"load playlist error token={}",token);
            finish();
        }else{
            // The version flag in Constants decides which extra becomes TOKEN when both are
            // present.
            TOKEN = Constants.IS_MELLENOR_VERSION ? token : hwCode;

            if (savedInstanceState != null) {
                // Removing the saved fragment state keeps the fragment manager from recreating old
                // fragments on restore. The container is always filled afresh by showLoading and
                // the playlist.
                savedInstanceState.remove("android:support:fragments");
                savedInstanceState.remove("android:fragments");
                LogUtil.info(TAG,"savedInstanceState remove key");
            }

            LogUtil.info(TAG,"onCreate Channel name={} token={} hwcode={}",PackageUtil.getChannelName(this),token,hwCode);
        }
    }

    /**
     * Runs the whole start-up sequence on every resume, so each step must tolerate repeats:
     * initSocketIO keeps an existing socket, sendOnlineNotify replaces the timer, and initListener
     * registers a new listener object.
     */
    @Override
    protected void onResume() {
        super.onResume();

        //1.展示加载进度窗
        showLoading("节目正在加载");
        //2.动态注册handler事件
        initListener();
        //3.检查SD卡读写权限，读取播放单
        checkPermission();
        //4.连接Socket
        initSocketIO(TOKEN);
        //5.启动在线通知任务
        sendOnlineNotify(TOKEN);
        //6.获取屏幕方向
        ApiUtil.getScreenOrientation(TOKEN);
        //7.UMeng页面统计
        MobclickAgent.onResume(this);
        LogUtil.info(TAG,"onResume token={}",TOKEN);
    }

    /** 读取Intent传递的播放单，展示节目列表 */
    private void readPlayList(){
        // Parses the playlist extra of the launching intent. A missing extra or invalid JSON makes
        // parsing throw and falls back to ApiUtil.loadPlayList, whose answer arrives later as
        // message 1401. Because checkPermission calls this on every resume, the intent's list is
        // parsed again each time.
        try {
            //1.读取通过Intent传递过来的播放单，若失败则通过API远程加载
            String playlist = getIntent().getStringExtra("playlist");
            org.json.JSONObject json = new org.json.JSONObject(playlist);
            loadPlaylist(json);
            LogUtil.info(TAG,"loadPlayList content={}", playlist);
        } catch (Exception e) {
            ApiUtil.loadPlayList(TOKEN);
            LogUtil.error(TAG,getApplicationContext(),e,"load playlist from intent json error");
        }
    }

    /** 加载播放单 */
    private void loadPlaylist(org.json.JSONObject json) {
        // Null input is logged and ignored, leaving the current lists and screen untouched.
        try {
            if(json == null){
                LogUtil.error(TAG,getApplicationContext(),"loadPlaylist json null");
                return;
            }

            //1.根据版本分别解析专版和其他版本的JSON，加载到主屏、副屏、跑马灯以及全屏
            List<Program> allProgramList = new ArrayList<>();
            List<Program> appProgramList = null;

            //重置上次播放的节目
            lastMainProgram = null;
            // Clearing these makes the next showMain and showFloat treat every program as new
            // instead of reusing what is already on screen.
            lastFloatProgram = null;

            //停止副屏和跑马灯
            stopFloatAndMarquee();

            // In this branch every section is merged: 'main' is an array, 'float' and 'marquee'
            // are single objects, and 'apps' entries are routed by listType and type into the same
            // three lists.
            if(Constants.IS_MELLENOR_VERSION){
                //全部加载，支持主屏、副屏、跑马灯、全屏、小程序多个显示区域的节目展示
                mainPrograms = new ArrayList<>();
                if(json.has("main")){
                    JSONArray mainArray = json.optJSONArray("main");
                    mainPrograms.addAll(Program.converJson2Program(mainArray));
                }

                floatPrograms = new ArrayList<>();
                if(json.has("float")){
                    org.json.JSONObject floatObj = json.getJSONObject("float");
                    floatPrograms.add(new Program(floatObj));
                }

                marqueePrograms = new ArrayList<>();
                if(json.has("marquee")){
                    org.json.JSONObject marqueeObj = json.getJSONObject("marquee");
                    marqueePrograms.add(new Program(marqueeObj));
                }

                if(json.has("apps")){
                    JSONArray appsArray = json.optJSONArray("apps");
                    appProgramList = Program.converJson2Program(appsArray);
                    LogUtil.info(TAG,"appPrograms {},{}",appProgramList,appsArray);

                    // Entries are examined in order. The first one with listType 4 takes the whole
                    // screen and returns at once, so later apps are not sorted, and programs
                    // already added to the lists are neither preloaded nor played.
                    for(Program appProgram:appProgramList){
                        //listType为4的节目全屏展示；其他类型加入对应节目列表
                        if(appProgram.getListType() == 4){
                            FragmentManager fm = getSupportFragmentManager();
                            FragmentTransaction ft = fm.beginTransaction();
                            // Type 3 opens a web fragment, type 6 a live fragment and type 8 a
                            // mini app through startApplet. Any other type with listType 4 shows
                            // nothing new, but it is still recorded, logged and returned on.
                            if(appProgram.getType() == 3){
                                //展示网站
                                ToastUtil.show(getApplicationContext(),"正在加载内容");
                                WebFragment fragment = WebFragment.newInstance(appProgram.getUrl(),appProgram.getShowTime());
                                webFragment = fragment;
                                ft.replace(R.id.container, fragment);
                                ft.commitAllowingStateLoss();
                            }else if(appProgram.getType() == 6){
                                //展示直播流
                                ToastUtil.show(getApplicationContext(),"即将进入直播");
                                LiveFragment fragment = LiveFragment.newInstance(appProgram.getUrl());
                                liveFragment = fragment;
                                ft.replace(R.id.container, fragment);
                                ft.commitAllowingStateLoss();
                            }else if(appProgram.getType() == 8){
                                //展示于全屏的独立小程序，结束播放单其他多个节目内容展示。
                                startApplet(appProgram);
                            }
                            // Recording the program lets the socket applet-reload command find its
                            // mini app id, and the play log is reported once for the full-screen
                            // program.
                            lastListType4Program = appProgram;
                            sendProgramLog(TOKEN,appProgram);
                            LogUtil.info(TAG,"Fullscreen program={}",appProgram.toString());
                            return;
                        }else if(appProgram.getType() == 4){
                            //加入副屏集合
                            floatPrograms.add(appProgram);
                        }else if(appProgram.getType() == 1 || appProgram.getType() == 2){
                            //加入主屏集合
                            mainPrograms.add(appProgram);
                        }else if(appProgram.getType() == 5){
                            //加入跑马灯集合
                            marqueePrograms.add(appProgram);
                        }
                    }
                }
            }else{
                //不同的分类仅展示特定的节目内容
                mainPrograms = new ArrayList<>();
                // Here 'main' and 'apps' are exclusive: a present 'main' array wins and 'apps' is
                // not read. Float and marquee always stay empty in this branch.
                floatPrograms = new ArrayList<>();
                marqueePrograms = new ArrayList<>();
                appProgramList = new ArrayList<>();

                if(json.has("main")){
                    JSONArray mainArray = json.optJSONArray("main");
                    mainPrograms.addAll(Program.converJson2Program(mainArray));
                }else if(json.has("apps")){
                    JSONArray appsArray = json.optJSONArray("apps");
                    appProgramList = Program.converJson2Program(appsArray);
                    //仅全屏展示第一个应用节目
                    for(Program appProgram:appProgramList){
                        // The loop body returns on its first pass, so only the first app program
                        // is handled. An empty 'apps' array falls through to the ordinary path
                        // with empty lists, where the empty main list shows the configuration
                        // hint.
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        if(appProgram.getType() == 3){
                            //展示网站
                            ToastUtil.show(getApplicationContext(),"正在加载内容");
                            WebFragment fragment = WebFragment.newInstance(appProgram.getUrl(),appProgram.getShowTime());
                            webFragment = fragment;
                            ft.replace(R.id.container, fragment);
                            ft.commitAllowingStateLoss();
                        }else if(appProgram.getType() == 6){
                            //展示直播流
                            ToastUtil.show(getApplicationContext(),"即将进入直播");
                            LiveFragment fragment = LiveFragment.newInstance(appProgram.getUrl());
                            ft.replace(R.id.container, fragment);
                            ft.commitAllowingStateLoss();
                        }else if(appProgram.getType() == 8){
                            //展示于全屏的独立小程序，结束播放单其他多个节目内容展示。
                            startApplet(appProgram);
                        }
                        lastListType4Program = appProgram;
                        LogUtil.info(TAG,"Fullscreen program={}",appProgram.toString());
                        return;
                    }
                }
            }

            //非全屏内容，加入待播放单
            allProgramList.addAll(marqueePrograms);
            // Preload order is marquee, then main, then float. Playback waits for all of them, so
            // the order only decides which loads start first.
            allProgramList.addAll(mainPrograms);
            allProgramList.addAll(floatPrograms);

            //预加载
            startPreload(allProgramList);

            //打印播放列表
            LogUtil.info(TAG,"loadPlaylist main:"+mainPrograms.size()+" float:"+floatPrograms.size()+" marquee:"+marqueePrograms.size()+" apps:"+(appProgramList == null ? 0 : appProgramList.size()) + " total:" + allProgramList.size());

            // With no main program, a configuration hint replaces the progress text. Float and
            // marquee resources may still preload, and when they finish, playNextProgram(1) shows
            // the same kind of hint while the float and marquee start.
            if(mainPrograms.isEmpty()){
                if(Constants.IS_MELLENOR_VERSION){
                    showLoading("暂无内容\n\n请通过星辰屏显官网或微信小程序进行配置\n\nhttps://www.player.example");
                }else{
                    showLoading("暂无内容\n\n请通过门店投屏微信小程序进行配置");
                }
            }else{
                //展示加载进度
                showLoadingProcess();
            }
        } catch (Exception e) {
            // Errors are logged here and not rethrown. A caller such as the 1401 handler therefore
            // does not request the list again for them.
            LogUtil.error(TAG,getApplicationContext(),e,"loadPlaylist json error " + json.toString());
            e.printStackTrace();
        }
    }

    /** 展示应用程序加载的提示信息 */
    private void showLoading(String text){
        // The loading fragment is looked up by tag, so a repeated call only updates its text and
        // does not stack another fragment.
        LoadingFragment fragment = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loadingFragmentTAG");
        if(fragment == null){
            LoadingFragment loadingFragment = LoadingFragment.newInstance(text);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // replace removes whatever fragment held the container, so showing loading text also
            // takes down the current main program.
            ft.replace(R.id.container, loadingFragment, "loadingFragmentTAG");
            ft.commitAllowingStateLoss();
            // Executing the transaction immediately makes the fragment findable by tag on the very
            // next call. loadPlaylist and the preload progress rely on this when they update the
            // text in quick succession.
            fm.executePendingTransactions();
        }else{
            fragment.setText(text);
        }
    }

    /**
     * Removes the tagged loading fragment if it is present and executes at once, so the following
     * playNextProgram(1) or mini app starts in a clear container. Without a loading fragment it
     * does nothing.
     */
    private void hideLoading(){
        LoadingFragment fragment = (LoadingFragment) getSupportFragmentManager().findFragmentByTag("loadingFragmentTAG");
        if(fragment != null){
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    /** 展示预加载进度 */
    private void showLoadingProcess(){
        // Reads the static counters; loadPlaylist and each successful preload result call it to
        // refresh the text.
        showLoading("节目正在加载 ["+PROGRAM_PRELOAD_COUNT+"/"+PROGRAM_TOTAL_COUNT+"]");
    }

    /**
     * 对不同的showType进行不同的展示处理
     * @param showType 1主屏，2副屏，3跑马灯
     */
    private void playNextProgram(int showType){
        // Takes the stored next index for the area, shows that program, and stores the index after
        // it, wrapping to 0. Areas without a stored index start at 0, which happens after the
        // preload completion clears playInfo.
        Program program;
        // Example with three programs: a stored 2 gives get(2), pos becomes 3, which equals the
        // size, so 0 is stored. A stored 4 left over after a reload to two programs is reset to 0
        // first.
        int pos = playInfo.containsKey(showType) ? playInfo.get(showType) : 0;
        LogUtil.info(TAG,"playNextProgram showType={},pos={}",showType,pos);
        if(1 == showType){
            // An empty main list shows the configuration hint and never calls showMain, so the
            // main area stays idle until a new playlist arrives.
            if(mainPrograms.isEmpty()){
                showLoading("暂无内容\n\n请通过星辰屏显官网或微信小程序进行配置\n\nhttps://www.player.example");
                return;
            }
            //重新加载后列表可能变短，超出时从头播放
            if(pos >= mainPrograms.size()) pos = 0;
            program = mainPrograms.get(pos++);
            playInfo.put(showType, pos==mainPrograms.size()?0:pos);
            showMain(program);
        }else if(2 == showType){
            // An empty float or marquee list simply stops that area; nothing here posts its
            // message again.
            if(floatPrograms.isEmpty()) return;
            if(pos >= floatPrograms.size()) pos = 0;
            program = floatPrograms.get(pos++);
            playInfo.put(showType, pos==floatPrograms.size()?0:pos);
            showFloat(program);
        }else if(3 == showType){
            if(marqueePrograms.isEmpty()) return;
            if(pos >= marqueePrograms.size()) pos = 0;
            program = marqueePrograms.get(pos++);
            playInfo.put(showType, pos==marqueePrograms.size()?0:pos);
            showMarquee(program);
        }
    }

    //记住上一个播放的节目
    private Program lastMainProgram;

    /** 在主屏中展示 */
    private void showMain(Program program){
        // Chooses a fragment by type: 2 image, 1 video, 3 web. For image and video, an attached
        // fragment is reused when there is no previous main program or it had the same URL.
        // Otherwise the container gets a new fragment with a fade.
        LogUtil.info(TAG,"Start program showMain {}",program.toString());

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if(program.getType() == 2){
            // Reusing the image fragment restarts its timing with the new show time and
            // full-screen flag without a visible reload; the play log is still sent.
            if(imageFragment != null && imageFragment.isAdded() && (lastMainProgram==null || lastMainProgram.getUrl().toString().equals(program.getUrl().toString()))){
                //如果当前页面已经是展示这个内容时，则不重新加载页面，只重新计时播放下一个。
                imageFragment.loadImage("http://cdn.player.example/"+program.getUrl(),program.getShowTime(),program.getImageFullScreen());
                LogUtil.info(TAG,"Show imageFragment2 start program={}",program.toString());
                lastMainProgram = program;
                sendProgramLog(TOKEN,lastMainProgram);
                return;
            }
            imageFragment = ImageFragment.newInstance("http://cdn.player.example/"+program.getUrl(),program.getShowTime(),program.getImageFullScreen());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.container, imageFragment);
            ft.commitAllowingStateLoss();
            LogUtil.info(TAG,"Show imageFragment1 start program={}",program.toString());
        }else if(program.getType() == 1){
            // Video follows the same reuse rule: replay restarts the current fragment instead of
            // building a new player.
            if(videoFragment != null && videoFragment.isAdded() && (lastMainProgram==null || lastMainProgram.getUrl().toString().equals(program.getUrl().toString()))){
                //如果当前页面已经是展示这个内容时，则不重新加载页面。
                videoFragment.replay();
                LogUtil.info(TAG,"Show videoFragment2 start program={}",program.toString());
                lastMainProgram = program;
                sendProgramLog(TOKEN,lastMainProgram);
                return;
            }
            videoFragment = VideoFragment.newInstance("http://cdn.player.example/"+program.getUrl());
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.container, videoFragment);
            ft.commitAllowingStateLoss();
            LogUtil.info(TAG,"Show videoFragment1 start program={}",program.toString());
        }else if(program.getType() == 3){
            // A repeated web URL keeps the page and only queues message 1601 with the show time to
            // advance the playlist. On this path lastMainProgram stays unchanged and no play log
            // is sent.
            if(lastMainProgram != null && lastMainProgram.getUrl().equals(program.getUrl())){
                MellenorApplication.sendMessage(1601,program.getShowTime());
                LogUtil.info(TAG,"Show webFragment website same without refresh "+program.getUrl());
                return;
            }
            WebFragment fragment = WebFragment.newInstance(program.getUrl(),program.getShowTime());
            webFragment = fragment;
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.replace(R.id.container, fragment);
            ft.commitAllowingStateLoss();
            LogUtil.info(TAG,"Show webFragment start program={}",program.toString());
        }
        // A program of any other type reaches this point without changing the screen, but it is
        // still recorded and logged.
        lastMainProgram = program;
        sendProgramLog(TOKEN,lastMainProgram);
    }

    /**
     * Creates a fresh listener on each resume and hands it to the application class, which passes
     * its handler messages to handleMessage below. The token is captured once for the retry calls.
     */
    private void initListener() {
        //获取token，用于请求服务端元素
        String token = TOKEN;
        handlerListener = new HandlerListener() {
            @Override
            public void handleMessage(Message msg) {
                // Resetting both fragment fields forces showMain to build new ones. Messages 1802
                // and 1801 then dismiss the float and marquee windows, and 1803 closes open mini
                // apps before the new list is parsed.
                if(1401 == msg.what){
                    //加载播放内容成功/失败，若成功展示内容；若失败重试；
                    try {
                        //重置图片和视频播放区域
                        imageFragment = null;
                        videoFragment = null;

                        JSONObject json = (JSONObject)msg.obj;
                        // Only a result whose code is 1 is accepted. A null result or any other
                        // code requests the list again, and so does an exception while reading or
                        // parsing 'params'.
                        if(json != null && json.getIntValue("code") == 1){
                            MellenorApplication.sendMessage(1802);
                            MellenorApplication.sendMessage(1801);
                            MellenorApplication.sendMessage(1803);
                            LogUtil.info(TAG,"MSG_PLAYLIST_LOAD_SUCC start initPlaylist json={}",json);
                            //重新加载播放单
                            org.json.JSONObject playlist = new org.json.JSONObject(json.getString("params"));
                            loadPlaylist(playlist);
                        }else{
                            LogUtil.error(TAG,getApplicationContext(),"reload playlist error={}",msg.obj);
                            ApiUtil.loadPlayList(token);
                        }
                    } catch (Exception e) {
                        LogUtil.error(TAG,getApplicationContext(),e,"MSG_PLAYLIST_LOAD_SUCC error");
                        ApiUtil.loadPlayList(token);
                    }
                } else if(1601 == msg.what){
                    //展示下一个主屏节目
                    playNextProgram(1);
                } else if(1602 == msg.what){
                    //展示下一个副屏节目
                    playNextProgram(2);
                } else if(1603 == msg.what){
                    //展示下一个跑马灯节目
                    playNextProgram(3);
                } else if(1802 == msg.what){
                    // Dismiss only: the windows and their views stay allocated for reuse by
                    // showFloat and showMarquee.
                    if (floatWindow != null) {
                        floatWindow.dismiss();
                    }
                } else if(1801 == msg.what){
                    if (marqueeWindow != null) {
                        marqueeWindow.dismiss();
                    }
                } else if(2001 == msg.what){//msg.obj 为屏幕方向配置
                    // The cast expects an Integer, which is mapped to an orientation constant,
                    // stored, applied and followed by a resolution upload. Unlike the socket
                    // rotation command, this branch does not reload the playlist.
                    Integer orientation = (Integer)msg.obj;
                    if(orientation != null){
                        int adjustOrientation = DeviceUtil.getScreenOrientationByConfig(orientation);
                        LogUtil.info(TAG,"MSG_CHANGE_ORIENTATION orientation={}",adjustOrientation);
                        SpUtil.set(getApplicationContext(),Constants.SCREEN_ORIENTATION_SETTING,String.valueOf(adjustOrientation));
                        setRequestedOrientation(adjustOrientation);
                        resetScreenResolution();//屏幕方向变换时，重新设置设备的分辨率
                        ApiUtil.updateResolution(TOKEN,Constants.SCREEN_WIDTH,Constants.SCREEN_HEIGHT);
                    }
                } else if(3003 == msg.what){
                    LogUtil.info(TAG,"Constants.MSG_APPLET_UNLOAD");
                    // Mini apps are cleared before the menu dialog appears, so the user can rebind
                    // or exit from the player itself.
                    FinAppClient.INSTANCE.getAppletApiManager().clearApplets();
                    showMenuDialog();
                } else if(3001 == msg.what){
                    try {
                        String message = String.valueOf(msg.obj);
                        // The dialog is built on the activity rather than the application context
                        // because it needs a window. Failures are only logged.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.menu_prompt)
                                .setMessage(message)
                                .setPositiveButton(R.string.menu_ok, null)
                                .create().show();
                    } catch (Exception e) {
                        LogUtil.error(TAG,e,"MSG_SHOW_ALERT error={}",e.getMessage());
                    }
                } else if(3004 == msg.what){
                    LogUtil.info(TAG,"Constants.MSG_APPLET_EXIT");
                    // Clears mini apps, then closes every activity in the task.
                    FinAppClient.INSTANCE.getAppletApiManager().clearApplets();
                    finishAffinity();
                } else if(1803 == msg.what){
                    // Closes running mini apps; the 1401 branch sends this before each playlist
                    // reload.
                    FinAppClient.INSTANCE.getAppletApiManager().closeApplets();
                    LogUtil.info(TAG,"FinClip close all applets");
                }
            }
        };
        MellenorApplication.setOnHandlerListener(handlerListener);
    }

    private void initSocketIO(String token) {
        //通过SocketIO监听设备动作；每次onResume都会调用，已有连接时沿用，不再新建
        if(mSocket != null) return;
        try {
            // The version flag picks both the query parameter that carries the token and the event
            // name on which commands arrive. onDestroy removes the listener under the same name.
            if(Constants.IS_MELLENOR_VERSION){
                mSocket = IO.socket("https://www.player.example:8388" + "?loginToken="+token);
                mSocket.on("SEND",onNewMessage);
                LogUtil.info(TAG,"SocketIO init success MELLENOR token={}",token);
            }else{
                mSocket = IO.socket("https://www.player.example:8388" + "?deviceCode="+token);
                mSocket.on("TOUPING",onNewMessage);
                LogUtil.info(TAG,"SocketIO init success TOUPING token={}",token);
            }
            // Heartbeats and play logs check connected() before emitting, so sends attempted
            // before the connection is up are skipped and logged.
            mSocket.connect();
            // In debug builds, remote debug output over this socket is switched on immediately, as
            // command 4 would do.
            if(LogUtil.IS_DEBUG) LogUtil.enableSendDebugInfo(mSocket);
        } catch (Exception e) {
            ToastUtil.show(getApplicationContext(),"网络连接失败，请检查网络状况");
            LogUtil.error(TAG,getApplicationContext(),e,"MainActivity initSocketIO SoketIO connect error");
        }
    }

    /**
     * Schedules the heartbeat on the Timer's own thread: the first run comes 5 seconds after the
     * call, then one every 50 seconds. Each tick emits the token under a key chosen by the version
     * flag and then checks for a day change.
     */
    private void sendOnlineNotify(final String token){
        //每次onResume都会调用，先停掉上一次的定时任务
        if(heartTimer != null){
            heartTimer.cancel();
        }
        heartTimer = new Timer();
        heartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // A missing or disconnected socket is logged as an error, and the tick still
                    // goes on to checkProgramLastUpdate.
                    if(mSocket != null && mSocket.connected()){
                        org.json.JSONObject json = new org.json.JSONObject();
                        if(Constants.IS_MELLENOR_VERSION){
                            json.put("authToken",token);
                        }else{
                            json.put("hwCode",token);
                        }
                        mSocket.emit(HEART_EVENT,json.toString());
                        LogUtil.info(TAG,"SocketIO sendOnlineNotify token={}",token);
                    }else{
                        LogUtil.error(TAG,getApplicationContext(),"sendOnlineNotify socket is null token="+token);
                    }
                    checkProgramLastUpdate();
                } catch (Exception e) {
                    LogUtil.error(TAG,e,"sendOnlineNotify error token="+token);
                }
            }
        },5000,50000);
    }

    /**
     * The first call only records the time. Later calls reload the playlist when
     * DateUtil.isSameDay reports a different day, so with the 50-second heartbeat the reload
     * happens within about a minute of the day changing.
     */
    private void checkProgramLastUpdate(){
        if(lastListUpdate == null){
            lastListUpdate = new Date();
        }else{
            if(!DateUtil.isSameDay(lastListUpdate,new Date())){
                lastListUpdate = new Date();
                ApiUtil.loadPlayList(TOKEN);
                LogUtil.info(TAG,"checkProgramLastUpdate update from {} to {}",lastListUpdate,new Date());
            }
        }
    }

    /** 通过SocketIO发送节目播放日志 */
    private void sendProgramLog(String token,Program program){
        // Sends at most one log per three seconds. Example: the very first call records the time
        // and sends; a call 2 s later returns early; a call 3.5 s after the first sends and moves
        // the marker to that moment.
        try {
            if(lastSendTime == null){
                lastSendTime = new Date();
            }else{
                Date now = new Date();
                if(now.getTime() - lastSendTime.getTime() < 3000){
                    return;
                }else{
                    lastSendTime = now;
                }
            }
            if(mSocket != null && mSocket.connected()){
                org.json.JSONObject json = new org.json.JSONObject();
                json.put("authToken",token);
                // At most one id is attached, in this order of preference: resourceId, then
                // websiteId, then the live URL for type 6. A program with none of these is
                // reported with the token alone.
                if(program.getResourceId()!=null && program.getResourceId()>0){
                    json.put("resourceId",program.getResourceId());
                }else if(program.getWebsiteId()!=null && program.getWebsiteId()>0){
                    json.put("websiteId",program.getWebsiteId());
                }else if(program.getType()==6 && !"".equals(program.getUrl())){
                    json.put("liveId",program.getUrl());
                }
                mSocket.emit(PROGRAM_EVENT,json.toString());
                LogUtil.info(TAG,"SocketIO sendProgramLog token={},json={},program={}",token,json.toString(),program.toString());
            }else{
                LogUtil.error(TAG,getApplicationContext(),"sendProgramLog SocketIO error socket={},program={}",mSocket,program);
            }
        } catch (Exception e) {
            LogUtil.error(TAG,getApplicationContext(),e,"sendProgramLog error token={},program={}",token,program.toString());
        }
    }

    private Program lastMarqueeProgram;

    /** 展示滚动信息 */
    private void showMarquee(final Program program) {
        LogUtil.info(TAG,"showMarquee content={}"+program.toString());
        //判断程序是否和最后一次一样，且是否正在显示，若仍旧在显示，则仍旧保持。
        if(lastMarqueeProgram == null || !program.toString().equals(lastMarqueeProgram.toString()) || !marqueeWindow.isShowing()){
            lastMarqueeProgram = program;
            if(marqueeView == null){
                marqueeView = getLayoutInflater().inflate(R.layout.window_marquee, null);
            }
            if(marqueeTextView == null){
                marqueeTextView = marqueeView.findViewById(R.id.textMarquee);
            }
            // Text size is given in scaled pixels; the speed goes to the custom MarqueeTextView.
            marqueeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,program.getMarqueeTextSize());
            marqueeTextView.setMarqueeSpeed(program.getMarqueeSpeed());//速度
            marqueeTextView.setText(program.getText());//内容
            try {
                // An unparsable font or background color skips the remaining color settings only;
                // the text still shows.
                marqueeTextView.setTextColor(Color.parseColor(program.getFontColor()));//字体颜色
                if(program.getBgColor()!=null && !"".equals(program.getBgColor())){
                    // The stored color has its '#' stripped and '66' prepended, so
                    // Color.parseColor reads it as #AARRGGBB with partial alpha. For example,
                    // '#FF0000' becomes '#66FF0000'.
                    marqueeTextView.setBackgroundColor(Color.parseColor("#66"+program.getBgColor().replace("#","")));//背景颜色
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error(TAG,e,"Marquee Color format error.");
            }

            // 设置选中才能跑马灯
            marqueeTextView.setSelected(true);

            if (marqueeWindow == null) {
                //宽度铺满，高度匹配内容
                marqueeWindow = new PopupWindow(marqueeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A non-focusable popup leaves key input with the activity, so onKeyDown still
                // receives back and menu presses while the bar is shown.
                marqueeWindow.setFocusable(false);
                marqueeWindow.setOutsideTouchable(false);
            }

            //设置位置在底部
            marqueeWindow.showAtLocation(marqueeView, Gravity.BOTTOM, 0, 0);
            marqueeWindow.update();
        }

        //展示时间到达后，若设置了隐藏时间则隐藏窗口，并在隐藏时间后展示下一个跑马灯节目
        MellenorApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                long hideTime = program.getHideTime() == null ? 0 : program.getHideTime();
                if(hideTime>0){
                    MellenorApplication.sendMessage(1801);
                    marqueeTextView.resetPosition();
                    LogUtil.info(TAG,"marquee MSG_HIDE_MARQUEE delay={}",hideTime);
                }
                MellenorApplication.sendMessage(1603,hideTime);
                LogUtil.info(TAG,"marquee MSG_SHOW_TIMEOUT_MARQUEE delay={}",hideTime);
            }
        }, program.getShowTime());
    }

    private Program lastFloatProgram;

    /** 展示浮窗 */
    private void showFloat(final Program program) {
        LogUtil.info(TAG,"showFloat="+program.toString());
        //判断程序是否和最后一次一样，且是否正在显示，若仍旧在显示，则仍旧保持。
        if(lastFloatProgram==null || !program.toString().equals(lastFloatProgram.toString()) || !floatWindow.isShowing()){
            lastFloatProgram = program;
            // The view and image are inflated together once; later calls only load a new image
            // into the same ImageView.
            if(imgView == null && floatView == null){
                floatView = getLayoutInflater().inflate(R.layout.window_float, null);
                imgView = floatView.findViewById(R.id.imageFloat);
            }
            // Glide loads the fixed URL prefix plus the program url, resized to a square with
            // floatSize on each side.
            Glide.with(this).load("http://cdn.player.example/"+program.getUrl()).override(
                    program.getFloatSize(), program.getFloatSize()
            ).into(imgView);
            if (floatWindow == null) {
                //设置匹配内容的窗口大小
                floatWindow = new PopupWindow(floatView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                floatWindow.setFocusable(false);
                floatWindow.setOutsideTouchable(false);
            }
            // showAtLocation does nothing while a PopupWindow is already showing, so dismissing
            // first lets a changed position take effect. A showPosition outside 1 to 4 leaves the
            // window dismissed.
            if(floatWindow != null) floatWindow.dismiss();
            int showPosition = program.getShowPosition();
            if(showPosition == 1){
                //设置位置在左上角
                floatWindow.showAtLocation(floatView, Gravity.TOP | Gravity.LEFT, 0, 0);
            }else if(showPosition == 2){
                //设置位置在右上角
                floatWindow.showAtLocation(floatView, Gravity.TOP | Gravity.RIGHT, 0, 0);
            }else if(showPosition == 3){
                //设置位置在右下角
                floatWindow.showAtLocation(floatView, Gravity.BOTTOM | Gravity.RIGHT, 0, 0);
            }else if(showPosition == 4){
                //设置位置在左下角
                floatWindow.showAtLocation(floatView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            }
            floatWindow.update();
        }

        //展示时间到达后，若设置了隐藏时间则隐藏窗口，并在隐藏时间后展示下一个副屏节目
        MellenorApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                long hideTime = program.getHideTime() == null ? 0 : program.getHideTime();
                if(hideTime>0){
                    MellenorApplication.sendMessage(1802);
                    LogUtil.info(TAG,"float MSG_HIDE_FLOAT delay={}",hideTime);
                }
                MellenorApplication.sendMessage(1602,hideTime);
                LogUtil.info(TAG,"float MSG_SHOW_TIMEOUT_FLOAT delay={}",hideTime);
            }
        }, program.getShowTime());
    }

    /** 监听返回键和菜单键事件，供用户手动配置 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and menu both open the menu dialog instead of acting directly.
        if(keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_MENU){
            showMenuDialog();
        }
        return false;
    }

    private void showMenuDialog(){
        // Builds the menu dialog. The rebind button is left out when CHANNEL_TYPE is 1, leaving
        // only exit and cancel.
        AlertDialog.Builder normalDialog = new AlertDialog.Builder(MainActivity.this);
        normalDialog.setTitle(R.string.menu_prompt).setMessage(R.string.menu_next);
        if(Constants.CHANNEL_TYPE != 1){
            normalDialog.setPositiveButton(R.string.menu_change,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clears the token, orientation and stored channel, then relaunches
                            // the launcher activity with CLEAR_TOP. It takes the same route as the
                            // socket unbind command but also resets the channel.
                            SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                            SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING, "");
                            SpUtil.set(getApplicationContext(), "CHANNEL", "");
                            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            finish();
                            MainActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                        }
                    });
        }
        normalDialog.setNeutralButton(R.string.menu_exit,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.this.finishAffinity();
                    }
                });
        normalDialog.setNegativeButton(R.string.menu_cancle,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        normalDialog.create().show();
    }

    private void stopFloatAndMarquee(){
        // Dismisses both windows through their handler messages and drops queued 1602 and 1603
        // messages, so the previous playlist's float and marquee do not advance after a reload.
        MellenorApplication.sendMessage(1802);
        if(MellenorApplication.getHandler().hasMessages(1602)){
            MellenorApplication.getHandler().removeMessages(1602);
        }

        MellenorApplication.sendMessage(1801);
        if(MellenorApplication.getHandler().hasMessages(1603)){
            MellenorApplication.getHandler().removeMessages(1603);
        }

        LogUtil.info(TAG,"stopFloatAndMarquee");
    }

    /** 启动小程序并传递参数 */
    private void startApplet(final Program program){
        // path and query are added only when the program's url and text are non-empty; with
        // neither, the mini app starts with an empty parameter map.
        Map<String,String> params = new HashMap<String,String>();
        if(program.getUrl()!=null && !"".equals(program.getUrl())){
            params.put("path", program.getUrl());
        }
        if(program.getText()!=null && !"".equals(program.getText())){
            params.put("query",program.getText());
        }

        LogUtil.info(TAG,"startApplet appId:{} path:{} query:{} map:{}",program.getMiniAppId(),program.getUrl(),program.getText(),params);

        // Single process and single task modes are requested for the mini app. On success the
        // loading fragment is removed; on error it is shown again with a failure text.
        FinAppClient.INSTANCE.getAppletApiManager().setActivityTransitionAnim(FadeInAnim.INSTANCE);
        FinAppClient.INSTANCE.getAppletApiManager().startApplet(MainActivity.this,
                IFinAppletRequest.Companion.fromAppId(program.getMiniAppId())   /*设置appId:String*/
                        .setStartParams(params)                         /*设置path,query*/
                        .setProcessMode(IFinAppletRequest.ProcessMode.SINGLE)
                        .setTaskMode(IFinAppletRequest.TaskMode.SINGLE),
                new FinCallback<String>() {
                    @Override
                    public void onSuccess(@NonNull String data) {
                        LogUtil.info(TAG,"startApplet SUCCESS appId={}",program.getMiniAppId());
                        hideLoading();
                    }

                    @Override
                    public void onProgress(int code, @NonNull String message) {
                        LogUtil.info(TAG,"startApplet process {} - {}",code,message);
                    }

                    @Override
                    public void onError(int code, @NonNull String message) {
                        LogUtil.error(TAG,"startApplet ERROR appId={}",program.getMiniAppId());
                        showLoading("程序初始化失败，请稍后再试");
                    }
                }
        );
    }

    /** 预加载 */
    private void startPreload(List<Program> programs){
        // An empty list returns before touching counters or threads, so no completion fires and
        // playback is never started from here.
        if(programs == null || programs.isEmpty()) return;

        //启动资源预加载任务
        if(resourceLoadThread != null){
            resourceLoadThread.stopRunning();
        }
        // The counters reset before the new thread starts, so the progress text always restarts
        // from 0 for a new list.
        PROGRAM_PRELOAD_COUNT = 0;
        PROGRAM_TOTAL_COUNT = programs.size();
        resourceLoadThread = new ResourceLoadThread(MainActivity.this,programs);
        resourceLoadThread.start();
        LogUtil.info(TAG,"startPreload total={}",PROGRAM_TOTAL_COUNT);
    }

    //申请读写/读SD卡权限
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_STATE = 127;

    /** 检查权限并动态申请 */
    private void checkPermission() {
        // Without write permission, an explanation dialog with a single confirm button requests
        // both storage permissions, and the playlist is read later in onRequestPermissionsResult.
        // With permission, it is read at once. Because onResume calls this each time, the dialog
        // can appear on every resume while permission is missing.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            //申请SD卡读写权限
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("为了更流畅的播放投屏内容，请允许使用本地存储进行缓存。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //请求动态权限
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_STATE);
                        }
                    }).create().show();
        }else{
            LogUtil.info(TAG,"checkPermission SUCCESS");
            readPlayList();
        }
    }

    /** 申请文件权限返回 */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.info(TAG,"onRequestPermissionsResult requestCode={}",requestCode);
        // Only a denied first result for this request code asks again: confirming repeats the
        // request, and cancelling reads the playlist anyway. Granted results, other request codes
        // and an empty result array all read the playlist directly.
        if(requestCode == REQUEST_WRITE_EXTERNAL_STORAGE_STATE && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED){
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("不使用本地存储会导致内容播放不流畅且占用网络带宽，是否重新授权？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LogUtil.info(TAG,"onRequestPermissionsResult Confirm");
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE_STATE);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.info(TAG,"onRequestPermissionsResult Cancle");
                    readPlayList();
                }
            }).create().show();
        }else{
            LogUtil.info(TAG,"onRequestPermissionsResult SUCCESS");
            readPlayList();
        }
    }

    /** 在线程中预加载节目资源 */
    class ResourceLoadThread extends Thread {
        //是否继续预加载
        private volatile boolean isRunning = true;
        /**
         * Counts programs whose preload finished, whether it succeeded or used up its attempts.
         * Completion is declared when it equals PRELOAD_TASK_TOTAL, the list size taken at
         * construction.
         */
        private int PRELOAD_TASK_DONE = 0;
        private int PRELOAD_TASK_TOTAL = 0;

        /**
         * The activity passed in; Glide requests made with it follow the activity's lifecycle.
         */
        private Context context;
        private List<Program> programs;

        public ResourceLoadThread(Context context,List<Program> programs){
            this.context = context;
            this.programs = programs;
            PRELOAD_TASK_TOTAL = programs.size();
        }

        @Override
        public void run() {
            // The loop only starts each load. Results come through callbacks, or at once for
            // cached or non-media programs, so run may end long before the loading does.
            if(programs == null || programs.isEmpty()) return;

            LogUtil.info(TAG,"Start Preload program total={}",PRELOAD_TASK_TOTAL);

            for(Program program : programs){
                // The running flag is checked between programs. A load already started still calls
                // back, and loadResult ignores it.
                if(!isRunning) return;//跳出循环，停止预加载
                loadResource(program);
            }
        }

        /**
         * Synchronized because results can arrive from several callbacks. Successes update the
         * shared progress on the UI thread, and failures retry until the program has failed three
         * times.
         */
        public synchronized void loadResult(Program program,boolean success) {
            if(!isRunning) return;//已停止的预加载不再计数
            if(success){
                PRELOAD_TASK_DONE ++;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PROGRAM_PRELOAD_COUNT ++;
                        showLoadingProcess();
                        LogUtil.info(TAG,"Preload Process {}/{}/{}",PROGRAM_PRELOAD_COUNT,PRELOAD_TASK_DONE,PRELOAD_TASK_TOTAL);
                    }
                });
            }else{
                //失败时最多尝试3次
                program.setPreloadCount(program.getPreloadCount()==null?1:(program.getPreloadCount()+1));
                if(program.getPreloadCount() < 3){
                    loadResource(program);
                    return;
                }else{
                    PRELOAD_TASK_DONE ++;
                }
            }

            // Example: with three programs where one fails three times, done reaches 3 while the
            // text ends at [2/3], and playback still starts.
            if(PRELOAD_TASK_DONE == PRELOAD_TASK_TOTAL){
                LogUtil.info(TAG,"Preload Process success={} total={} COMPLETE",PROGRAM_PRELOAD_COUNT,PRELOAD_TASK_TOTAL);
                // The 1500 ms delay leaves the final progress visible. Positions are then cleared
                // so each area restarts at its first program, and pending 1601 messages from the
                // previous list are dropped. Float and marquee start only when they have programs.
                MellenorApplication.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //开始播放
                        if(playInfo != null) playInfo.clear();
                        //删除待处理的主屏播放消息
                        if(MellenorApplication.getHandler().hasMessages(1601)){
                            MellenorApplication.getHandler().removeMessages(1601);
                        }
                        //播放主内容
                        hideLoading();
                        playNextProgram(1);
                        if(!floatPrograms.isEmpty()) playNextProgram(2);
                        if(!marqueePrograms.isEmpty()) playNextProgram(3);
                    }
                },1500);
            }
        }

        /**
         * Decides per type how a program counts as loaded: videos (type 1) through the video cache
         * proxy, images (types 2 and 4) through a Glide preload sized to the screen, and every
         * other type at once.
         */
        public void loadResource(Program program) {
            try {
                String url = "http://cdn.player.example/"+program.getUrl();
                if(program.getType() == 1){
                    final VideoCacheManager proxy = MellenorApplication.getProxy();
                    // A cached video counts immediately. When it is not cached,
                    // ALLOW_PLAY_WITH_BUFFING lets it count without downloading; only when that
                    // flag is off does the download decide the result.
                    if(proxy.isCached(url)){
                        LogUtil.info(TAG,"Preload Video SUCCESS url={} from cached",url);
                        loadResult(program,true);
                    }else{
                        if(Constants.ALLOW_PLAY_WITH_BUFFING){
                            LogUtil.info(TAG,"Preload Video SUCCESS url={} with buffing",url);
                            loadResult(program,true);
                        }else{
                            proxy.downloadAndCache(url, new VideoCacheManager.DownloadCallback() {
                                @Override
                                public void onSuccess() {
                                    LogUtil.info(TAG,"Preload Video SUCCESS url={}",url);
                                    loadResult(program,true);
                                }

                                @Override
                                public void onFailure() {
                                    LogUtil.info(TAG,"Preload Video ERROR url={}",url);
                                    loadResult(program,false);
                                }

                                @Override
                                public void onProgress(int percent) {
                                }
                            });
                        }
                    }
                }else{
                    if(program.getType() == 2 || program.getType() == 4){
                        RequestOptions options = GlideUtil.createRequestOptions(Constants.SCREEN_WIDTH,Constants.SCREEN_HEIGHT);
                        // Both listener methods return false, which leaves Glide's own handling
                        // unchanged; the listener only reports the outcome.
                        Glide.with(context).load(url).apply(options).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                LogUtil.error(TAG,e,"Preload Image ERROR url={}",url);
                                loadResult(program,false);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                LogUtil.info(TAG,"Preload Image SUCCESS url={}",url);
                                loadResult(program,true);
                                return false;
                            }
                        }).preload();
                    }else{
                        LogUtil.info(TAG,"Preload Other SUCCESS program={}",program.toString());
                        loadResult(program,true);
                    }
                }
            } catch (Exception e) {
                // An unexpected error is treated as a failed load, so the program takes part in
                // the three-attempt retry.
                e.printStackTrace();
                LogUtil.error(TAG,"loadResource ERROR unexpected program={}",program.toString());
                loadResult(program,false);
            }
        }

        /**
         * Clearing the flag stops the loop and makes loadResult ignore later callbacks. The
         * interrupt is an extra signal, and any exception from it is only printed.
         */
        public void stopRunning(){
            isRunning = false;
            try {
                interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the MobclickAgent.onResume call in onResume, so UMeng sees where this page's
        // time ends.
        MobclickAgent.onPause(this);
        LogUtil.info(TAG,"onPause token={}",TOKEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The listener is removed under the same event name initSocketIO used, again chosen by the
        // version flag.
        if(mSocket != null){
            if(Constants.IS_MELLENOR_VERSION){
                mSocket.off("SEND", onNewMessage);
            }else{
                mSocket.off("TOUPING", onNewMessage);
            }
            if(mSocket.connected()) {
                mSocket.disconnect();
            }
        }
        // Cancelling the timer stops further heartbeats and daily playlist checks.
        if(heartTimer != null){
            heartTimer.cancel();
        }

        if(floatWindow != null){
            floatWindow.dismiss();
        }
        if(marqueeWindow != null){
            marqueeWindow.dismiss();
        }

        // removeCallbacksAndMessages(null) clears every pending message and runnable on the
        // application handler. That includes the float and marquee timers and queued 1601 to 1603
        // messages, so nothing tries to show content after the activity is gone.
        MellenorApplication.getHandler().removeCallbacksAndMessages(null);
        LogUtil.info(TAG,"onDestroy token={}",TOKEN);
    }
}
