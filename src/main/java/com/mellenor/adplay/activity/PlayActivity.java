/*
 * Plays a signage playlist on screen. The launching intent supplies a token and an optional
 * playlist JSON. Every resume reconnects the socket, reads the playlist from the intent (a
 * playlist reply handled as message 1401 takes the same path) and fetches the screen orientation.
 * loadPlaylist sorts the JSON into main, float and marquee lists, or hands the screen to a web
 * page or a fullscreen live stream, then starts a ResourceLoadThread. When every program has
 * loaded or used up its retries, that thread starts the carousel or launches a synchronized-play
 * activity. Float images and marquee text cycle on the application-wide handler through show, hide
 * and next-item messages, with playInfo holding the next index of each. Remote socket commands
 * arrive through the RemoteCommandHost callbacks, and onPause clears the handler queue and stops
 * playback so that onResume rebuilds it all.
 */
package com.mellenor.adplay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.sdk.android.tool.StringUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.umeng.analytics.MobclickAgent;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.activity.carousel.CarouselAdapter;
import com.mellenor.adplay.activity.carousel.layoutmanager.SimpleLinearLayoutManager;
import com.mellenor.adplay.activity.carousel.listener.OnAdapterScrolledListener;
import com.mellenor.adplay.activity.views.MarqueeTextView;
import com.mellenor.adplay.activity.views.fragments.LiveFragment;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.components.listener.HandlerListener;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.components.model.ScreenInfo;
import com.mellenor.adplay.components.remote.RemoteCommandHost;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.ConfigUtil;
import com.mellenor.adplay.utils.DeviceUtil;
import com.mellenor.adplay.utils.GlideUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.PackageUtil;
import com.mellenor.adplay.utils.ToastUtil;
import com.mellenor.adplay.utils.VideoCacheManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class PlayActivity extends BaseActivity implements RemoteCommandHost {

    /**
     * Fragment tag used both to add the live fragment and to look it up again for removal, so the
     * two places must keep using this same constant.
     */
    private static final String FULLSCREEN_LIVE_TAG = "fullscreen_live";

    private static final String TAG = "PlayActivity";

    /**
     * Token read from the launching intent and sent with every playlist request, play log,
     * resolution update and remote report; it can be blank, because onCreate only warns about a
     * missing token.
     */
    private String TOKEN;
    /**
     * Holds the raw syncPlayInfo JSON text once a playlist carries it; when it is non-null at
     * preload completion, the activity hands off to the master or slave activity instead of
     * calling startPlay.
     */
    private String syncPlayInfo;//联屏播放信息，传给 SyncPlayMaster 或 SyncPlaySlave

    /**
     * Three lists rebuilt by each loadPlaylist: main feeds the carousel, while float and marquee
     * are cycled one item at a time by playNextProgram; onDestroy clears and nulls all three.
     */
    private List<Program> mainPrograms;
    private List<Program> floatPrograms;
    private List<Program> marqueePrograms;

    private RotateLayout playContainer;
    private RelativeLayout playInfoContainer;
    private TextView txtPlayInfo;
    private ImageView floatImageView;
    private MarqueeTextView marqueeTextView;
    private RecyclerView recyclerView;
    private FrameLayout fullscreenContainer;

    private PopupWindow menuWindow;
    private View menuView;
    private Button menuBtnConfig, menuBtnExit, menuBtnCancle;

    private ScreenInfo screenInfo;

    /**
     * Rebuilt on every onResume and handed to MellenorApplication, which routes the activity's
     * float, marquee, playlist and alert messages to it.
     */
    private HandlerListener handlerListener;
    /**
     * At most one preload thread is kept here; startPreload stops and joins the previous one
     * before replacing it.
     */
    private ResourceLoadThread resourceLoadThread;

    /**
     * Last float and marquee shown; showFloat and showMarquee compare toString output with these
     * to skip reloading an unchanged item that is still visible.
     */
    private Program lastFloatProgram;
    private Program lastMarqueeProgram;
    private Date lastSendTime;//最后一次发送播放LOG的时间，3秒内不重复发送

    /**
     * Maps show type 2 (float) or 3 (marquee) to the index of the item to show next; a missing key
     * means index 0, and entries survive reloads until onDestroy clears them.
     */
    private Map<Integer, Integer> playInfo = new ConcurrentHashMap<>();

    /**
     * Created on the first startPlay and reused after that; onDestroy stops its video and drops
     * it.
     */
    private CarouselAdapter carouselAdapter;
    private MellenorApplication application;

    /**
     * Only stores the token and binds views; all playback work happens in onResume, so it is
     * redone after every pause.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        application = (MellenorApplication) getApplication();

        Intent intent = getIntent();
        String playlist = intent.getStringExtra("playlist");
        String token = intent.getStringExtra("token");
        // A blank token is reported by toast and log but not rejected, so the later requests run
        // with it as is.
        if (StringUtils.isBlank(token)){
            ToastUtil.show(getApplicationContext(), "参数传递错误");
            LogUtil.error(TAG, getApplicationContext(), "load playlist error token={}", token);
        }

        this.TOKEN = token;

        playContainer = findViewById(R.id.playContainer);
        playInfoContainer = findViewById(R.id.playInfoContainer);
        recyclerView = findViewById(R.id.mainRecyclerView);
        fullscreenContainer = findViewById(R.id.fullscreenContainer);

        // The layout manager is set before any adapter exists; startPlay attaches the
        // CarouselAdapter to this RecyclerView later.
        SimpleLinearLayoutManager linearLayoutManager = new SimpleLinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        floatImageView = findViewById(R.id.floatImageView);
        marqueeTextView = findViewById(R.id.marqueeTextView);
        txtPlayInfo = findViewById(R.id.txtPlayInfo);

        if (savedInstanceState != null) {
            savedInstanceState.remove("android:support:fragments");
            savedInstanceState.remove("android:fragments");
            LogUtil.info(TAG, "savedInstanceState remove key");
        }

        LogUtil.info(TAG, "onCreate Channel={} token={} playlist={}", PackageUtil.getChannelName(this), TOKEN, playlist);
    }

    /**
     * Order matters: the loading text and the handler listener are set up before the socket and
     * playlist requests, so a playlist reply handled as message 1401 finds the current listener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showLoading("节目正在加载");
        initListener();

        //重新创建socket连接
        this.initSocketIO(TOKEN);
        // readPlayList reads the same intent extra each time, so every resume replays the playlist
        // the activity was started with unless that extra is absent.
        this.readPlayList();
        // Screen info arrives on its own schedule and can rotate the container during or after
        // preloading.
        this.loadScreenInfo(TOKEN);

        MobclickAgent.onResume(this);
        LogUtil.info(TAG, "onResume");
    }

    /**
     * Reuses one adapter across reloads. Float and marquee start only if their lists are
     * non-empty, resuming from the index stored in playInfo, or from the start when a reload
     * has left the list shorter than that index.
     */
    private synchronized void startPlay(){
        // Removes any fullscreen live fragment first so its container does not cover the carousel.
        hideFullscreenProgram();
        if (carouselAdapter == null) {
            carouselAdapter = new CarouselAdapter(this, recyclerView);
        }
        // The reused adapter is reset before receiving the new main list, and its scroll listener
        // is installed again each time.
        carouselAdapter.resetAdapter();
        carouselAdapter.setPrograms(mainPrograms);
        // Each carousel scroll reports the program now shown; sendProgramLog drops reports that
        // come less than 3 seconds after the last one sent.
        carouselAdapter.setOnAdapterScrolledListener(new OnAdapterScrolledListener() {
            @Override
            public void onScrolled(Program program) {
                sendProgramLog(TOKEN, program);
            }
        });

        recyclerView.setAdapter(carouselAdapter);

        // 2-浮层 3-字幕
        if (floatPrograms != null && !floatPrograms.isEmpty()) {
            // Once started, float and marquee keep themselves going through delayed handler
            // messages until stopFloatAndMarquee or a handler cleanup ends the cycle.
            playNextProgram(2);
        }
        if (marqueePrograms != null && !marqueePrograms.isEmpty()) {
            playNextProgram(3);
        }
    }

    /**
     * Tears down every visual layer: the live fragment, the carousel video and the float and
     * marquee cycle. Exceptions are printed and swallowed, so the lifecycle and menu callers
     * always go on to their next step.
     */
    private void stopPlay(){
        try{
            hideFullscreenProgram();
            if(carouselAdapter!=null){
                carouselAdapter.stopVideo();
                carouselAdapter.resetAdapter();
            }
            stopFloatAndMarquee();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Uses the playlist JSON passed in the intent; when there is no extra, or it fails to parse,
     * it falls back to ApiUtil.loadPlayList, whose outcome is not handled here.
     */
    private void readPlayList() {
        try {
            Intent intent = getIntent();
            String content = intent.getStringExtra("playlist");

            if (content == null) {
                ApiUtil.loadPlayList(TOKEN);
            } else {
                JSONObject json = new JSONObject(content);
                loadPlaylist(json);
                LogUtil.info(TAG, "loadPlayList content={}", content);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ApiUtil.loadPlayList(TOKEN);
            LogUtil.error(TAG, getApplicationContext(), e, "load playlist from intent json error");
        }
    }

    /**
     * Rebuilds the program lists from a playlist JSON, stores the play configuration, swaps in
     * synchronized-play programs when present and starts preloading. Playback only begins when the
     * preload thread reports completion, not when this method returns.
     */
    private void loadPlaylist(JSONObject json) {

        if (json == null) {
            LogUtil.error(TAG, getApplicationContext(), "loadPlaylist json null");
            return;
        }

        try {
            // Each list is replaced rather than cleared, so a key missing from the JSON leaves
            // that list empty instead of keeping the previous items.
            mainPrograms = new ArrayList<>();
            if (json.has("main")) {
                List<Program> mainProgramList = Program.converJson2Program(json.optJSONArray("main"));
                mainPrograms.addAll(mainProgramList);
            }

            floatPrograms = new ArrayList<>();
            if (json.has("float")) {
                // Unlike main, float and marquee are single objects here; getJSONObject throws if
                // the value is not an object, which sends the whole load to the outer catch with
                // no preload started.
                JSONObject floatJson = json.getJSONObject("float");
                floatPrograms.add(new Program(floatJson));
            }
            marqueePrograms = new ArrayList<>();
            if (json.has("marquee")) {
                JSONObject programJson = json.getJSONObject("marquee");
                marqueePrograms.add(new Program(programJson));
            }
            // 独立显示的全屏节目（内页+webActivity 或 全屏+ fragment）
            if(json.has("apps")){
                // The apps array is sorted by program type into the same three lists; types not
                // matched below are dropped.
                List<Program> appPrograms = Program.converJson2Program(json.optJSONArray("apps"));
                for(Program program:appPrograms){
                    // An app with list type 4 takes over the screen: type 3 opens WebActivity and
                    // finishes this activity, type 6 shows the live fragment, and any other type
                    // is only logged. The return skips the remaining apps, play config, sync info
                    // and preload, so no carousel starts.
                    if(program.getListType()==4){
                        if (program.getType() == 3) {
                            Intent intent = new Intent(this, WebActivity.class);
                            intent.putExtra("url", program.getUrl());
                            intent.putExtra("token", TOKEN);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);//打开新页面的同时关闭当前页面
                            startActivity(intent);
                            finish();
                        }
                       // 全屏直播
                        else if(program.getType() == 6){
                            showFullscreenLive(program);
                        }
                        else{
                            sendProgramLog(TOKEN, program);
                            LogUtil.info(TAG, "Fullscreen program={}", program.toString());
                        }
                        return;
                    }
                    // Other apps join the regular lists by type: 4 as a float image, 1 or 2 in the
                    // main list, 5 as a marquee; loadResource branches on the same type values.
                    if(program.getType() == 4)
                    {
                        floatPrograms.add(program);
                    }
                    else if (program.getType() == 1 || program.getType() == 2) {
                        mainPrograms.add(program);
                    }
                    else if(program.getType() == 5){
                        marqueePrograms.add(program); // 字幕栏目
                    }
                    //其它栏目不处理
                }
            }

            if (json.has("playConfig")) {
                JSONObject playConfigJson = json.getJSONObject("playConfig");
                // Missing keys fall back to 0 for both fullscreen flags and 15000 for the image
                // show time.
                ConfigUtil.setCfgImageFullScreen(playConfigJson.optInt("cfgImageFullScreen", 0));
                ConfigUtil.setCfgVideoFullScreen(playConfigJson.optInt("cfgVideoFullScreen", 0));
                ConfigUtil.setCfgImageShowTime(playConfigJson.optInt("cfgImageShowTime", 15000));
                LogUtil.info(TAG, "ConfigUtil isImageFullScreen={},isVideoFullScreen={},getImageShowTime={}",
                        ConfigUtil.isImageFullScreen(), ConfigUtil.isVideoFullScreen(), ConfigUtil.getImageShowTime());
            }

            // Synchronized play overrides everything parsed above: all lists are emptied and main
            // is refilled from syncPlayInfo.programs, so float and marquee items are never
            // preloaded or shown in this mode.
            if (json.has("syncPlayInfo")) {
                try{
                    marqueePrograms.clear();
                    floatPrograms.clear();
                    mainPrograms.clear();
                    // The raw text is kept so that the completion step can parse it again to read
                    // isMaster.
                    syncPlayInfo = json.getString("syncPlayInfo");
                    JSONObject syncJson = json.getJSONObject("syncPlayInfo");
                    List<Program> mainProgramList = Program.converJson2Program(syncJson.getJSONArray("programs"));
                    mainPrograms.addAll(mainProgramList);
                    LogUtil.info(TAG, "syncPlayInfo={}", syncPlayInfo);
                }catch (Exception e){
                    e.printStackTrace();
                    LogUtil.error(TAG, e, "read SyncplayInfo ERROR {}", e.getMessage());
                }
            }

            // Preload order is marquee, main, float; marquee items take the "other" branch in
            // loadResource and count as done at once.
            List<Program> preloadPrograms = new ArrayList<>();
            preloadPrograms.addAll(marqueePrograms);
            preloadPrograms.addAll(mainPrograms);
            preloadPrograms.addAll(floatPrograms);
            // If all three lists are empty, startPreload returns at once, no completion ever fires
            // and the status text stays on screen.
            startPreload(preloadPrograms);

            // 节目列表为空时显示设备编号
            if (mainPrograms.isEmpty()) {
                // With float or marquee items but no main programs, preload still runs and its
                // completion calls startPlay, which hides this text.
                showLoading("暂无节目\n\n设备编号：" + Constants.DEVICE_UNIQUE_ID);
            } else {
                // Passing two nulls shows the plain loading text with no counter; the counter
                // appears as preload results come in.
                showLoadingProcess(null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.error(TAG, getApplicationContext(), e, "loadPlaylist json error " + json.toString());
        }
    }

    /**
     * Hides the carousel and shows the status panel; only the text update is posted to the UI
     * thread, while the visibility changes run on the calling thread.
     */
    private void showLoading(String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                txtPlayInfo.setText(text);
            }
        });
        if (playInfoContainer.getVisibility() != View.VISIBLE) {
            playInfoContainer.setVisibility(View.VISIBLE);
        }
        if (recyclerView.getVisibility() != View.GONE) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Counterpart of showLoading, called once preload completes: the status panel goes away and
     * the carousel becomes visible.
     */
    private void hideLoading() {
        LogUtil.info(TAG, "hideLoading");
        if (playInfoContainer.getVisibility() != View.GONE) {
            playInfoContainer.setVisibility(View.GONE);
        }
        if (recyclerView.getVisibility() != View.VISIBLE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops normal playback and hides the status, carousel, float and marquee views before putting
     * a LiveFragment for the program URL into the fullscreen container. commitAllowingStateLoss
     * lets the transaction run even after the activity state has been saved, but such a commit is
     * not restored.
     */
    private void showFullscreenLive(Program program){
        stopPlay();
        if (playInfoContainer.getVisibility() != View.GONE) {
            playInfoContainer.setVisibility(View.GONE);
        }
        if (recyclerView.getVisibility() != View.GONE) {
            recyclerView.setVisibility(View.GONE);
        }
        if (floatImageView.getVisibility() != View.GONE) {
            floatImageView.setVisibility(View.GONE);
        }
        if (marqueeTextView.getVisibility() != View.GONE) {
            marqueeTextView.setVisibility(View.GONE);
        }
        if (fullscreenContainer.getVisibility() != View.VISIBLE) {
            fullscreenContainer.setVisibility(View.VISIBLE);
        }
        // bringToFront moves the container above its sibling layers in the parent's drawing order.
        fullscreenContainer.bringToFront();

        // The fragment receives only the program URL; replace swaps out any live fragment already
        // in the container.
        LiveFragment fragment = LiveFragment.newInstance(program.getUrl());
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.fullscreenContainer, fragment, FULLSCREEN_LIVE_TAG);
        transaction.commitAllowingStateLoss();
        //发送全屏直播栏目播放日志
        sendProgramLog(TOKEN,program);
        LogUtil.info(TAG, "showFullscreenLive program={}", program.toString());
    }

    /**
     * When no live fragment is present, the lookup returns null and only the container is hidden;
     * any exception is logged and swallowed.
     */
    private void hideFullscreenProgram(){
        try{
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FULLSCREEN_LIVE_TAG);
            if (fragment != null) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commitAllowingStateLoss();
            }
            if(fullscreenContainer!=null){
                if (fullscreenContainer.getVisibility() != View.GONE) {
                    fullscreenContainer.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){
            LogUtil.error(TAG, e, "hideFullscreenProgram error");
        }
    }

    /**
     * The position is capped at the total; for example, pos 4 with total 3 shows "[3/3]". If
     * either argument is null, only the bare loading text is shown.
     */
    private void showLoadingProcess(Integer pos, Integer total) {
        String text = "节目正在加载";
        if (pos != null && total != null) {
            text = text + " [" + Math.min(pos, total) + "/" + total + "]";
        }
        showLoading(text);
    }

    /**
     * Builds the activity's message listener: 1602 and 1603 advance the float and marquee, 1802
     * and 1801 hide them, 1401 carries a playlist reply and 3001 shows an alert. The token is
     * copied into a final local so that the retries inside use the value current at build time.
     */
    private void initListener() {
        final String token = this.TOKEN;
        handlerListener = new HandlerListener() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1802:
                        if (floatImageView.getVisibility() == View.VISIBLE) {
                            floatImageView.setVisibility(View.GONE);
                        }
                        return;
                    case 1602:
                        playNextProgram(2);
                        return;
                    case 1603:
                        playNextProgram(3);
                        return;
                    case 1801:
                        if (marqueeTextView.getVisibility() == View.VISIBLE) {
                            marqueeTextView.setVisibility(View.GONE);
                        }
                        return;
                    case 1401:
                        // A reply with code 1 stops current playback and reloads from its params
                        // string; any other code, or a parse error, logs and requests the playlist
                        // again, so each failure sends one more request.
                        try {
                            com.alibaba.fastjson.JSONObject json = JSON.parseObject(String.valueOf(msg.obj));
                            if (json != null && json.getIntValue("code") == 1) {
                                LogUtil.info(TAG, "MSG_PLAYLIST_LOAD_SUCC start initPlaylist json={}", json);
                                //重新加载前先释放之前的资源
                                stopPlay();
                                JSONObject dataJson = new JSONObject(json.getString("params"));
                                loadPlaylist(dataJson);
                            } else {
                                LogUtil.error(TAG, getApplicationContext(), "reload playlist error={}", msg.obj);
                                ApiUtil.loadPlayList(token);
                            }
                        } catch (Exception e) {
                            LogUtil.error(TAG, getApplicationContext(), e, "MSG_PLAYLIST_LOAD_SUCC error");
                            ApiUtil.loadPlayList(token);
                        }
                        break;
                    case 3001:
                        try {
                            String message = String.valueOf(msg.obj);
                            // The dialog is built on PlayActivity.this because an AlertDialog
                            // needs an activity context; its message is whatever object the 3001
                            // message carried, turned into text.
                            AlertDialog dialog = new AlertDialog.Builder(PlayActivity.this)
                                    .setTitle(R.string.menu_prompt)//设置警告对话框标题
                                    .setMessage(message)
                                    .setPositiveButton(R.string.menu_ok, null)
                                    .create();
                            dialog.show();
                        } catch (Exception e) {
                            LogUtil.error(TAG, e, "MSG_SHOW_ALERT error={}", e.getMessage());
                        }

                }
            }

        };
        MellenorApplication.setOnHandlerListener(handlerListener);
    }

    /**
     * Delegates to the application: connect with the token, announce the device as online, and
     * register this activity so that remote commands reach the onRemote callbacks below. onDestroy
     * unregisters it.
     */
    private void initSocketIO(String token) {
        application.initSocketIO(token);
        application.sendOnlineNotify(token);
        application.registerRemoteCommandHost(this);
    }

    @Override
    public void onRemoteReload(String param) {
        ApiUtil.loadPlayList(TOKEN);
        LogUtil.info(TAG, "RemoteCommand RELOAD={}", param);
    }

    @Override
    public void onRemoteRotation(int param) {
        // Takes the same direction codes as the screen info from loadScreenInfo; whichever arrives
        // last sets the angle.
        changeOrientation(param);
        LogUtil.info(TAG, "RemoteCommand ROTATION={}", param);
    }

    @Override
    public void onRemoteMessage(String param) {
        MellenorApplication.sendMessage(3001, 0L, param);
        LogUtil.info(TAG, "RemoteCommand MESSAGE={}", param);
    }

    @Override
    public void onRemoteCheck() {
        try {
            if (application.getSocket() != null && application.getSocket().connected()) {
                JSONObject json = new JSONObject();
                json.put("Token", TOKEN);
                json.put("DeviceId", DeviceUtil.getDeviceId(getApplicationContext()));
                json.put("DeviceInfo", DeviceUtil.getBrand() + " - " + DeviceUtil.getModel());
                json.put("ScreenOrientation", DeviceUtil.getScreenOrientation(getApplicationContext()));
                json.put("ScreenWidth", Constants.SCREEN_WIDTH);
                json.put("ScreenHeight", Constants.SCREEN_HEIGHT);
                json.put("ClientVersion", PackageUtil.getVersionName(getApplicationContext()));
                json.put("ClientChannel", PackageUtil.getChannelName(getApplicationContext()));
                json.put("ClientTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
                // Counts only the main list; float and marquee items are not reported.
                json.put("Programs_Main", mainPrograms == null ? 0 : mainPrograms.size());
                application.emitSocketMessage("ANDROID_LOGS", json.toString());
                LogUtil.info(TAG, "RemoteCommand CHECK info={}", json.toString());
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e, "RemoteCommand CHECK error={}", e.getMessage());
        }
    }

    @Override
    public void onRemoteUnhandled(String type, String message) {
        LogUtil.info(TAG, "RemoteCommand ignored type={} param={}", type, message);
    }

    @Override
    public Context getRemoteContext() {
        return this;
    }

    /**
     * 读取屏幕方向信息
     */
    private void loadScreenInfo(final String token) {
        ApiUtil.getScreenInfoFromClient(token, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String content) {
                try {
                    LogUtil.info(TAG, "getScreenInfoFromClient response:" + content);
                    com.alibaba.fastjson.JSONObject json = JSON.parseObject(content);
                    // Only replies with code 1 are used; a missing params key leaves screenInfo
                    // unchanged, and a null playDirection skips rotation.
                    if (json == null || json.getIntValue("code") != 1) {
                        return;
                    }
                    if (json.containsKey("params")) {
                        com.alibaba.fastjson.JSONObject dataJson = json.getJSONObject("params");
                        // The params object is serialized again and mapped onto ScreenInfo, which
                        // the menu also reads to show the screen title.
                        screenInfo = JSON.parseObject(dataJson.toString(), ScreenInfo.class);
                        if (screenInfo != null && screenInfo.getPlayDirection() != null) {
                            changeOrientation(screenInfo.getPlayDirection());
                        }
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "getScreenInfoFromClient failed token=" + token);
                }
            }
        });
    }

    //按播放方向旋转播放容器
    private void changeOrientation(final int orientation) {
        // Posted to the UI thread because it rotates the view and reads its laid-out size.
        // Directions 1, 2, 3 and 4 map to 0°, 270°, 90° and 180°; the two 90° turns swap width and
        // height, so a 1920×1080 container under direction 2 is stored as 1080 wide and 1920 high.
        // Any other code keeps the angle but still sends the stored size.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (orientation == 1) {
                    playContainer.setAngle(0);
                    Constants.SCREEN_WIDTH = playContainer.getWidth();
                    Constants.SCREEN_HEIGHT = playContainer.getHeight();
                }
                else if (orientation == 2) {
                    playContainer.setAngle(270);
                    Constants.SCREEN_WIDTH = playContainer.getHeight();
                    Constants.SCREEN_HEIGHT = playContainer.getWidth();
                }
                else if (orientation == 3) {
                    playContainer.setAngle(90);
                    Constants.SCREEN_WIDTH = playContainer.getHeight();
                    Constants.SCREEN_HEIGHT = playContainer.getWidth();
                }
                else if (orientation == 4) {
                    playContainer.setAngle(180);
                    Constants.SCREEN_WIDTH = playContainer.getWidth();
                    Constants.SCREEN_HEIGHT = playContainer.getHeight();
                }
                //更新分辨率
                ApiUtil.updateResolution(TOKEN, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
                LogUtil.info(TAG, "changeOrientation orientation={} angle={} width={},height={}", orientation, playContainer.getAngle(),
                        Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            }
        });
    }

    /////////////////////////////////////////////////////////////
    /// 弹出菜单设置
    /////////////////////////////////////////////////////////////

    private void showMenuWindow(boolean isShow) {
        // The popup and its three buttons are built on first use and kept; later calls only show
        // it or dismiss it.
        if (menuView == null) {
            //设置弹出窗体的布局文件
            menuView = getLayoutInflater().inflate(R.layout.window_menu, null);
            //设置弹出窗体宽度铺满
            menuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // A focusable popup takes key input, so the remote's arrow and confirm keys act on
            // these buttons; outside touches do not close it.
            menuWindow.setFocusable(true);
            menuWindow.setOutsideTouchable(false);

            menuBtnConfig = menuView.findViewById(R.id.menuBtnConfig);
            menuBtnExit = menuView.findViewById(R.id.menuBtnExit);
            menuBtnCancle = menuView.findViewById(R.id.menuBtnCancle);

            // Focus changes and clicks both go through setMenuButtonStyle, so the highlight
            // follows whichever button holds focus.
            Button[] buttons = {menuBtnConfig, menuBtnExit, menuBtnCancle};
            for (Button btn : buttons) {
                btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        setMenuButtonStyle(view, hasFocus);
                    }
                });
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setMenuButtonStyle(view, true);
                        int id = view.getId();
                        if (id == R.id.menuBtnCancle) {
                            showMenuWindow(false);
                        } else if (id == R.id.menuBtnExit) {
                            exitApp();
                        } else if (id == R.id.menuBtnConfig) {
                            // Config stops playback and clears queued handler work, then replaces
                            // the task with ConfigActivity; the token extra key here is the
                            // uppercase "TOKEN", unlike the "token" key passed to the other
                            // activities.
                            stopPlay();
                            cleanupResource();
                            Intent intent = new Intent(PlayActivity.this, ConfigActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);//打开新页面的同时关闭当前页面
                            intent.putExtra("TOKEN", TOKEN);//跳转到配置页面时，传递TOKEN
                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
        }
        if (isShow) {
            // The device line shows the screen title only after loadScreenInfo has filled
            // screenInfo.
            TextView txtVersion = menuView.findViewById(R.id.menuTxtVersion);
            if(screenInfo!=null){
                txtVersion.setText("设备编号:" + Constants.DEVICE_UNIQUE_ID+ " | 名称:"+screenInfo.getScreenTitle()+" | 客户端:" + PackageUtil.getVersionName(getApplicationContext()));
            }else{
                txtVersion.setText("客户端:" + PackageUtil.getVersionName(getApplicationContext()) + " | 设备编号:" + Constants.DEVICE_UNIQUE_ID);
            }
            //显示窗口
            menuWindow.showAtLocation(menuView, Gravity.BOTTOM, 0, 0);
            // Each time the menu opens, Exit gets the initial focus and highlight.
            menuBtnExit.requestFocus();
            setMenuButtonStyle(menuBtnExit, true);
        } else {
            menuWindow.dismiss();
        }
    }

    //设置菜单样式
    private void setMenuButtonStyle(View view, boolean isFocus) {
        // Highlights the button whose id matches the view only when isFocus is true; every other
        // button, and the matching one when focus is lost, gets the plain style.
        Button[] buttons = {menuBtnConfig, menuBtnExit, menuBtnCancle};
        for (Button btn : buttons) {
            if (btn.getId() == view.getId() && isFocus) {
                btn.requestFocus();
                btn.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_navigation));
                btn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            } else {
                btn.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_navigation_cancle));
                btn.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlue));
            }
        }
    }

    /////////////////////////////////////////////////////////////
    /// 资源预加载线程
    /////////////////////////////////////////////////////////////

    private synchronized void startPreload(List<Program> programs) {
        // An empty list leaves any running preload thread untouched and starts nothing.
        if (programs == null || programs.isEmpty()) {
            return;
        }
        //释放原有资源
        if (resourceLoadThread != null) {
            // Stopping also cancels the old thread's pending timeouts; join waits until its loop
            // has ended before a thread with a fresh counter replaces it. Load callbacks already
            // in flight still reach the old thread's loadResult, but its isRunning check keeps
            // them from running the completion step.
            resourceLoadThread.stopRunning();
            try {
                resourceLoadThread.join();//等待原线程停止后再继续
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        //重新开始执行资源加载
        resourceLoadThread = new ResourceLoadThread(this, programs);
        resourceLoadThread.start();
        LogUtil.info(TAG, "startPreload total={}", programs.size());
    }

    /**
     * Preloads each program's media and counts results until every program has either succeeded or
     * failed three times, then triggers playback. The thread itself only loops over the list and
     * starts each load. The results arrive later from the loaders' callbacks, from timeouts and
     * from retries, and all of them meet in the synchronized loadResult.
     */
    class ResourceLoadThread extends Thread {

        // 资源加载超时时间, 5分钟
        private static final long RESOURCE_LOAD_TIMEOUT = 5 * 60 * 1000;
        
        /**
         * The list is used as passed in, not copied; its size fixes the total at construction.
         */
        private Context context;
        private List<Program> programs;
        /**
         * Volatile because stopRunning sets it from another thread while the loop and the posted
         * retries read it.
         */
        private volatile boolean isRunning = true;
        
        /**
         * Atomic because results arrive from several threads; it rises once per success and once
         * per program that uses up its retries.
         */
        private AtomicInteger PRELOAD_TASK_DONE = new AtomicInteger(0);
        /**
         * Completion means the done count has reached this number.
         */
        private int PRELOAD_TASK_TOTAL = 0;

        /**
         * Used only in log lines; it stays 0 until run starts.
         */
        private long threadId = 0;

        // 超时监控 Handler 和 Runnable 管理
        private Handler timeoutHandler = new Handler(Looper.getMainLooper());
        /**
         * Keyed by program, so programs sharing a URL each keep their own entry.
         */
        private Map<Program, Runnable> timeoutTasks = new ConcurrentHashMap<>();

        /**
         * Each attempt posts a 300000 ms (5 × 60 × 1000) timeout on a handler bound to the main
         * looper, so timeouts and the 2-second retries run loadResult and loadResource on the UI
         * thread rather than on this thread.
         */
        public ResourceLoadThread(Context context, List<Program> programs) {
            this.context = context;
            this.programs = programs;
            PRELOAD_TASK_DONE.set(0);
            PRELOAD_TASK_TOTAL = programs.size();
        }

        @Override
        public void run() {
            // An empty list ends the thread without any result, so completion never fires for it.
            if (programs == null || programs.isEmpty()) {
                return;
            }
            // 记录该线程id
            threadId = Thread.currentThread().getId();
            LogUtil.info(TAG, "ResourceLoadThread[{}] Start Preload program total={}", threadId, PRELOAD_TASK_TOTAL);
            // Each loadResource call only starts an asynchronous load, so the loop usually ends
            // long before the results arrive; isRunning can stop it between programs.
            for (Program program : programs) {
                //检查当前线程状态，是否允许继续运行
                if (!isRunning) {
                    LogUtil.info(TAG, "ResourceLoadThread[{}] isRunning=false", threadId);
                    break;
                }
                loadResource(program);
            }
        }

        /**
         * Synchronized on the thread object because results can arrive on several threads at once.
         * A success counts at once; a failure is retried 2 s later until the third failure, which
         * counts. For example, fail, fail, success counts once on the success, and three failures
         * count once after the third.
         */
        public synchronized void loadResult(final Program program, boolean success) {
            LogUtil.info(TAG, "ResourceLoadThread[{}] loadResult program={} result={}", threadId, program.toString(), success);

            // 取消超时监控
            Runnable timeoutRunnable = timeoutTasks.remove(program);
            // Cancelling this attempt's timeout first keeps a late timeout from reporting a second
            // failure for an attempt that has already ended.
            if (timeoutRunnable != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);;
            }

            // A success also updates the progress counter on screen, even after the thread has
            // been stopped.
            if (success) {

                // 成功的直接计数, 不区分重载还是完成
                final int currentDone = PRELOAD_TASK_DONE.incrementAndGet();
                
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 检查 Activity 状态，避免泄漏
                        if (!isFinishing() && !isDestroyed()) {
                            showLoadingProcess(currentDone, PRELOAD_TASK_TOTAL);
                            LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Process {}/{}", threadId, currentDone, PRELOAD_TASK_TOTAL);
                        } else {
                            LogUtil.info(TAG, "ResourceLoadThread[{}] Activity destroyed, skip UI update", threadId);
                        }
                    }
                });

            } else {

                //加载失败次数不足时，静默重新加载
                Integer preloadCount = program.getPreloadCount();
                if (preloadCount == null) preloadCount = 0;

                // 最多加载3次, 超过则放弃
                preloadCount = preloadCount + 1;
                // After this increment, attempts 1 and 2 schedule a retry and return without
                // counting; the third failure falls through to be counted.
                program.setPreloadCount(preloadCount);
                if (preloadCount < 3) {

                    // 加载失败后，延迟2秒，重新加载
                    LogUtil.info(TAG, "ResourceLoadThread[{}] Retry={} program={}", threadId, preloadCount, program.getUrl());
                    // The retry runs on the main looper 2 s later and is skipped if the thread was
                    // stopped in the meantime; loadResource posts a fresh timeout for it.
                    timeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (isRunning) {
                                loadResource(program);
                            }
                        }
                    }, 2000);

                    // 不足3次，返回不计数
                    return;

                }

                LogUtil.error(TAG, "ResourceLoadThread[{}] Retry failed after 3 attempts, skip program={}", threadId, program.getUrl());

                // 超过重载次数也计为完成, 无论加载失败或加载超时
                PRELOAD_TASK_DONE.incrementAndGet();
            }

            // Checked after every counted result; with a total of 3, the third counted result
            // triggers completion.
            if (PRELOAD_TASK_DONE.get() >= PRELOAD_TASK_TOTAL) {
                
                LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Process total={} COMPLETE", threadId, PRELOAD_TASK_TOTAL);

                // 已被 stopRunning 停止时不再执行完成流程
                if (!isRunning) {
                    LogUtil.info(TAG, "ResourceLoadThread[{}] COMPLETE isRunning={}", threadId, isRunning);
                    return;
                }

                // 删除所有剩余的超时任务
                for (Runnable task : timeoutTasks.values()) {
                    // Cancels any timeouts still pending so that none can call loadResult after
                    // completion.
                    timeoutHandler.removeCallbacks(task);
                }
                timeoutTasks.clear();

                // The completion work moves to the UI thread and is skipped if the activity is
                // finishing or destroyed by then.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // 检查 Activity 状态，避免泄漏
                        if (!isFinishing() && !isDestroyed()) {
                            LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Finish", threadId);

                            //开始滚动播放所有节目
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // Runs 1.5 s after completion on a Handler created on the UI
                                    // thread, which shows the carousel before the chosen playback
                                    // path starts.
                                    hideLoading();

                                    //如果是联屏任务->启动联屏播放
                                    if (syncPlayInfo != null) {

                                        Intent intent;

                                        // isMaster selects SyncPlayMasterActivity or
                                        // SyncPlaySlaveActivity; the token, the raw sync info and
                                        // the main programs as fastjson text go along, and
                                        // clearing the task ends this activity.
                                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(syncPlayInfo);
                                        boolean isMaster = jsonObject.getBooleanValue("isMaster");

                                        if (isMaster) {
                                            intent = new Intent(PlayActivity.this, SyncPlayMasterActivity.class);
                                        } else {
                                            intent = new Intent(PlayActivity.this, SyncPlaySlaveActivity.class);
                                        }
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);//打开新页面的同时关闭当前页面
                                        intent.putExtra("token", TOKEN);
                                        intent.putExtra("syncPlayInfo", syncPlayInfo);
                                        intent.putExtra("programs", JSON.toJSONString(mainPrograms));
                                        startActivity(intent);
                                        finish();
                                        LogUtil.info(TAG, "ResourceLoadThread start syncplay");
                                    } else {
                                        //开始普通播放
                                        startPlay();
                                    }
                                }
                            }, 1500);
                        } else {
                            LogUtil.info(TAG, "ResourceLoadThread[{}] Activity destroyed, skip completion", threadId);
                        }
                    }
                });

            }
        }

        /**
         * Starts one load attempt: it registers a timeout keyed by the program, then branches on
         * type. Type 1 videos go through the cache proxy, types 2 and 4 images through Glide, and
         * any other type counts as loaded at once. Every path reports to loadResult, directly or
         * from a callback, and an exception while starting reports a failure.
         */
        public void loadResource(final Program program) {

            try {

                // The map key is the program itself, as loadResult looks the timeout up, so two
                // programs with the same URL do not overwrite each other's timeout.
                final String url = "http://cdn.media.example/" + program.getUrl();

                // 添加超时监控任务
                Runnable timeoutRunnable = new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.error(TAG, "ResourceLoadThread[{}] Preload TIMEOUT url={}", threadId, url);
                        timeoutTasks.remove(program);
                        loadResult(program, false);
                    }
                };
                // put replaces any entry already stored for an equal program; on a retry, the
                // earlier entry has already been removed by loadResult or by the timeout.
                timeoutTasks.put(program, timeoutRunnable);
                timeoutHandler.postDelayed(timeoutRunnable, RESOURCE_LOAD_TIMEOUT);

                // 视频加载
                if (program.getType() == 1) {

                    // A video that is already cached, or a setup that allows playing while
                    // buffering, reports success without any download.
                    VideoCacheManager proxy = MellenorApplication.getProxy();
                    if (proxy.isCached(url)) {
                        LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Video SUCCESS url={} from cached", threadId, url);
                        loadResult(program, true);
                        return;
                    }

                    // 允许边缓冲边播放时不等待下载
                    if (Constants.ALLOW_PLAY_WITH_BUFFING) {
                        LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Video SUCCESS url={} with buffing", threadId, url);
                        loadResult(program, true);
                        return;
                    }

                    // The download outcome reports through loadResult; progress callbacks are only
                    // logged.
                    proxy.downloadAndCache(url, new VideoCacheManager.DownloadCallback() {
                        @Override
                        public void onSuccess() {
                            LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Video SUCCESS url={}", threadId, url);
                            loadResult(program, true);
                        }

                        @Override
                        public void onFailure() {
                            LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Video ERROR url={}", threadId, url);
                            loadResult(program, false);
                        }

                        @Override
                        public void onProgress(int percent) {
                            LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Video PROGRESS url={} percent={}", threadId, url, percent);
                        }
                    });

                }
                // 图片加载（主图片与浮层图片）
                else if (program.getType() == 2 || program.getType() == 4){

                    // downloadOnly fetches the file into Glide's cache without binding it to a
                    // view, and preload starts the request with no target; returning false from
                    // both listener methods leaves Glide's own handling in place.
                    RequestOptions options = GlideUtil.createPreloadOptions();

                    Glide.with(context)
                            .downloadOnly()
                            .load(url)
                            .apply(options)
                            .listener(new RequestListener<File>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<File> target, boolean isFirstResource) {
                                    LogUtil.error(TAG, e, "ResourceLoadThread[{}] Preload Image ERROR url={}", threadId, url);
                                    loadResult(program, false);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(File resource, Object model, Target<File> target, DataSource dataSource, boolean isFirstResource) {
                                    LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Image SUCCESS url={}", threadId, url);
                                    loadResult(program, true);
                                    return false;
                                }
                            })
                            .preload();
                }
                // 其他资源加载
                else {

                    LogUtil.info(TAG, "ResourceLoadThread[{}] Preload Other SUCCESS program={}", threadId, program.toString());
                    loadResult(program, true);
                }

            } catch (Exception e) {

                e.printStackTrace();
                LogUtil.error(TAG, e, "ResourceLoadThread[{}] loadResource ERROR unexpected program={}", threadId, program.toString());
                loadResult(program, false);
            }

        }

        /**
         * Sets the flag first, then cancels every pending timeout and interrupts the thread;
         * retries already posted check the flag and do nothing, but load callbacks already under
         * way still reach loadResult.
         */
        public void stopRunning() {
            LogUtil.info(TAG, "ResourceLoadThread[{}] ResourceLoadThread stopRunning", threadId);
            isRunning = false;
            
            // 清理所有超时任务
            for (Runnable task : timeoutTasks.values()) {
                timeoutHandler.removeCallbacks(task);
            }
            timeoutTasks.clear();
            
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
        MobclickAgent.onPause(this);
        // Cleared first, so the hide messages that stopPlay queues still reach the float and
        // marquee.
        cleanupResource();
        stopPlay();
        LogUtil.info(TAG, "onPause token={}", TOKEN);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.info(TAG, "onStop token={}", TOKEN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 停止资源预加载线程并清理引用
        if (resourceLoadThread != null) {
            // Stopped without join here, so callbacks already under way can still arrive after
            // destruction; the completion step's isFinishing and isDestroyed check covers that
            // case.
            resourceLoadThread.stopRunning();
            resourceLoadThread = null;
        }

        // cleanupResource removes every pending message and runnable from the shared application
        // handler, including the delayed float and marquee callbacks; the preload thread's timeout
        // handler is a separate Handler and is not affected.
        cleanupResource();

        // 清理 CarouselAdapter
        if (carouselAdapter != null) {
            carouselAdapter.stopVideo();
            carouselAdapter.resetAdapter();
            carouselAdapter = null;
        }

        // 清理 RecyclerView
        if (recyclerView != null) {
            // Detaching the adapter releases the RecyclerView's hold on it along with the
            // carousel.
            recyclerView.setAdapter(null);
        }

        // 清理 Program 列表引用
        if (mainPrograms != null) {
            mainPrograms.clear();
            mainPrograms = null;
        }
        if (floatPrograms != null) {
            floatPrograms.clear();
            floatPrograms = null;
        }
        if (marqueePrograms != null) {
            marqueePrograms.clear();
            marqueePrograms = null;
        }

        // 清理远程命令监听
        if (application != null) {
            application.unregisterRemoteCommandHost(this);
        }

        // 清理播放信息
        if (playInfo != null) {
            playInfo.clear();
        }

        // 关闭菜单窗口
        if (menuWindow != null && menuWindow.isShowing()) {
            // The popup is dismissed and dropped only if it is showing; a hidden popup keeps its
            // reference.
            menuWindow.dismiss();
            menuWindow = null;
        }

        LogUtil.info(TAG, "onDestroy token={}", TOKEN);
    }

    /**
     * 退出应用，通过系统方式退出app
     */
    private void exitApp() {
        // finishAffinity closes every activity of this task before System.exit ends the process.
        stopPlay();
        finishAffinity();
        System.exit(0);
        LogUtil.info(TAG, "exitApp token={}", TOKEN);
    }

    /**
     * Menu and Back both toggle the popup according to whether it was showing when the key
     * arrived; every key returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isShowMenu = menuWindow != null && menuWindow.isShowing();
        //Menu或Back键按下，是否显示弹出菜单
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK) {
            showMenuWindow(!isShowMenu);
            return false;
        }
        //其他按键不做任何处理
        return false;
    }

    //释放Handler资源
    private void cleanupResource() {
        //清理所有Handler消息
        MellenorApplication.getHandler().removeCallbacksAndMessages(null);
    }

    //发送信号给Handler，停止浮层和字幕
    private void stopFloatAndMarquee() {
        //关闭浮层图片
        MellenorApplication.sendMessage(1802);
        //移除所有的浮层图片消息
        if (MellenorApplication.getHandler().hasMessages(1602)) {
            // Hides both layers through messages 1802 and 1801 and drops queued next-item
            // messages. The runnables posted by showFloat and showMarquee are not 1602 or 1603
            // messages, so they stay queued until the handler is cleared in onPause or onDestroy.
            MellenorApplication.getHandler().removeMessages(1602);
        }

        //关闭文字滚动
        MellenorApplication.sendMessage(1801);
        //移除所有的字幕消息
        if (MellenorApplication.getHandler().hasMessages(1603)) {
            MellenorApplication.getHandler().removeMessages(1603);
        }
        LogUtil.info(TAG, "stopFloatAndMarquee");
    }

    //发送节目播放LOG
    private void sendProgramLog(String token, Program program) {
        // Throttles to one report per 3 seconds: the first call always sends, and a dropped call
        // does not move lastSendTime. For example, calls at 0 s, 1.5 s and 3.2 s send the first
        // and the third, since 3.2 s is measured from 0 s.
        try {
            if (lastSendTime == null) {
                lastSendTime = new Date();
            } else {
                Date curTime = new Date();
                long interval = curTime.getTime() - lastSendTime.getTime();
                if (interval < 3000) {
                    return;
                }
                lastSendTime = curTime;
            }

            // Only one id is attached, with resourceId taking priority over websiteId and a live
            // URL used last; a program with none of these sends just the token.
            JSONObject dataJson = new JSONObject();
            dataJson.put("authToken", token);
            //资源ID
            if (program.getResourceId() != null && program.getResourceId() > 0) {
                dataJson.put("resourceId", program.getResourceId());
            }
            //网页ID
            else if (program.getWebsiteId() != null && program.getWebsiteId() > 0) {
                dataJson.put("websiteId", program.getWebsiteId());
            }
            //直播流地址
            else if (program.getType() == 6 && !"".equals(program.getUrl())) {
                dataJson.put("liveId", program.getUrl());
            }
            application.emitSocketMessage("ADLOG", dataJson.toString());

        } catch (Exception e) {
            LogUtil.error(TAG, getApplicationContext(), e, "sendProgramLog error token={},program={}", token, program.toString());
        }
    }

    /**
     * 显示字幕
     *
     * @param program
     */
    private void showMarquee(final Program program) {

        // Shows a marquee program, then schedules its own end. The redraw is skipped when the same
        // program is still visible, so a single repeating marquee keeps scrolling without
        // restarting.
        LogUtil.info(TAG, "showMarquee content={}" + program.toString());

        if (lastMarqueeProgram == null || !program.toString().equals(lastMarqueeProgram.toString()) || marqueeTextView.getVisibility() != View.VISIBLE) {
            lastMarqueeProgram = program;

            // Text size is applied in sp and the speed goes to the custom MarqueeTextView before
            // the text is set.
            marqueeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, program.getMarqueeTextSize());
            marqueeTextView.setMarqueeSpeed(program.getMarqueeSpeed());
            marqueeTextView.setText(program.getText());

            try {
                marqueeTextView.setTextColor(Color.parseColor(program.getFontColor()));
                //设置背景色
                if (program.getBgColor() != null && !"".equals(program.getBgColor())) {
                    // Prepends 66 as the alpha byte of an #AARRGGBB string, e.g. "#FF0000" becomes
                    // "#66FF0000"; a malformed font or background colour is logged and the text
                    // still shows.
                    String bgColor = "#66" + program.getBgColor().replace("#", "");
                    marqueeTextView.setBackgroundColor(Color.parseColor(bgColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.error(TAG, e, "Marquee Color format error.");
            }

            //需选中才会滚动
            marqueeTextView.setSelected(true);
            marqueeTextView.setVisibility(View.VISIBLE);
            LogUtil.info(TAG, "showMarquee VISIBLE content={}" + program.toString());
        }

        //显示时间结束后，按隐藏时间隐藏字幕并延时播放下一条
        MellenorApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After showTime ms: a hideTime above 0 hides the marquee, resets its scroll and
                // waits hideTime before the next item; a hideTime of 0 or null queues the next
                // item at once. For example, showTime 10000 and hideTime 5000 give 10 s visible, 5
                // s hidden, then the next item.
                long hideTime = program.getHideTime() == null ? 0 : program.getHideTime();
                if (hideTime > 0) {
                    MellenorApplication.sendMessage(1801);
                    marqueeTextView.resetPosition();
                    LogUtil.info(TAG, "marquee MSG_HIDE_MARQUEE delay={}", hideTime);
                }
                MellenorApplication.sendMessage(1603, hideTime);
                LogUtil.info(TAG, "marquee MSG_SHOW_TIMEOUT_MARQUEE delay={}", hideTime);
            }
        }, program.getShowTime());
    }

    /**
     * 显示浮层
     *
     * @param program
     */
    private void showFloat(final Program program) {

        // Shows a float image, then schedules its hide and the next item the same way as
        // showMarquee; an unchanged float that is still visible is not reloaded.
        LogUtil.info(TAG, "showFloat=" + program.toString());

        if (lastFloatProgram == null || !program.toString().equals(lastFloatProgram.toString()) || floatImageView.getVisibility() != View.VISIBLE) {
            lastFloatProgram = program;
            // Built with the same prefix as in loadResource, so it requests the URL that the
            // preload fetched.
            String url = "http://cdn.media.example/" + program.getUrl();
            Glide.with(PlayActivity.this)
                    .load(url)
                    .apply(GlideUtil.createFloatImageOptions(program.getFloatSize()))
                    .into(floatImageView);

            //设置浮层图片位置
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Positions 1 to 4 go clockwise from the top-left corner; any other value leaves the
            // layout gravity unset.
            switch (program.getShowPosition()) {
                case 1:
                    layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                    break;
                case 2:
                    layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
                    break;
                case 3:
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                    break;
                case 4:
                    layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
                    break;
            }

            // A fixed 20 px margin on every side keeps the image off the screen edge whatever
            // corner it uses.
            layoutParams.setMargins(20, 20, 20, 20);
            floatImageView.setLayoutParams(layoutParams);
            floatImageView.setVisibility(View.VISIBLE);
            floatImageView.bringToFront();
            LogUtil.info(TAG, "showFloat VISIBLE url={}", program.getUrl());
        }

        //发送消息
        MellenorApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // After showTime ms, a hideTime above 0 hides the float and the next one follows
                // hideTime later; with 0 the next one is queued at once.
                long hideTime = program.getHideTime() == null ? 0 : program.getHideTime();
                if (hideTime > 0) {
                    //发送消息，隐藏浮层图片
                    MellenorApplication.sendMessage(1802);
                    LogUtil.info(TAG, "float MSG_HIDE_FLOAT delay={}", hideTime);
                }
                //延时播放下一个浮层
                MellenorApplication.sendMessage(1602, hideTime);
                LogUtil.info(TAG, "float MSG_SHOW_TIMEOUT_FLOAT delay={}", hideTime);
            }
        }, program.getShowTime());
    }

    //播放指定类型的节目（2-浮层 3-字幕）
    private void playNextProgram(int showType) {
        //初始化播放信息
        int pos = playInfo.containsKey(showType)?playInfo.get(showType):0;

        // Reads the stored index for the show type, shows that item and stores the following
        // index, wrapping to 0 after the last. For example, with 3 floats and index 2, item 2 is
        // shown and 0 is stored.
        LogUtil.info(TAG, "playNextProgram showType={},pos={}", showType, pos);

        if(2 == showType){
            //播放浮层图片
            if(floatPrograms.isEmpty()){
                // Empty lists end the cycle here; no further message is scheduled, so the cycle
                // starts again only when startPlay finds items.
                return;
            }
            //重新加载后列表可能变短，超出时从头播放
            if(pos >= floatPrograms.size()){
                // A reload can shorten the list below the stored index, so playback restarts from
                // the first item.
                pos = 0;
            }
            Program program = floatPrograms.get(pos);
            playInfo.put(showType, pos + 1 == floatPrograms.size() ? 0 : pos+1);
            showFloat(program);
        }
        else if(3 == showType){
            //播放滚动字幕
            if(marqueePrograms.isEmpty()){
                // The marquee branch follows the same rules as the float branch: an empty list
                // stops the cycle and an index past the end wraps to 0.
                return;
            }
            if(pos >= marqueePrograms.size()){
                pos = 0;
            }
            Program program = marqueePrograms.get(pos);
            playInfo.put(showType, pos + 1 == marqueePrograms.size() ? 0 : pos+1);
            showMarquee(program);
        }
    }

}
