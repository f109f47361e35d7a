/*
 * Shows a web page in a rotatable container and lets the remote-command channel control it while
 * it is in front. onCreate reads the "url" and "token" extras and places a SysWebFragment with
 * that URL in webContainer. onResume then uses the token to start the socket, send the online
 * notice and register this activity with the application as the RemoteCommandHost; onDestroy
 * unregisters it. Rotation commands turn webRotateContainer, write the resulting size into the
 * shared static Constants.SCREEN_WIDTH and SCREEN_HEIGHT, and report that size with the token.
 */
package com.mellenor.adplay.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.FragmentTransaction;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.activity.views.fragments.SysWebFragment;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.components.remote.RemoteCommandHost;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.DeviceUtil;
import com.mellenor.adplay.utils.LogUtil;

public class WebActivity extends BaseActivity implements RemoteCommandHost {
    private static final String TAG = "WebActivity";
    private MellenorApplication application;
    private RotateLayout webRotateContainer;
    /**
     * Set once in onCreate from the "token" extra and read by onResume, changeOrientation and
     * reloadPlaylist; it stays null when the extra is absent, which turns off socket setup and
     * resolution reporting.
     */
    private String TOKEN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        application = (MellenorApplication) getApplication();
        webRotateContainer = findViewById(R.id.webRotateContainer);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        TOKEN = intent.getStringExtra("token");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        SysWebFragment fragment = new SysWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);

        fragment.setArguments(bundle);
        transaction.replace(R.id.webContainer, fragment);
        // commitAllowingStateLoss does not throw when the activity state is already saved, at the
        // cost that the transaction may be lost if that state is restored.
        transaction.commitAllowingStateLoss();
        LogUtil.info(TAG, "onCreate URL={} hasToken={}", url, TOKEN != null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the host registration is redone after each
        // return to the foreground; onCreate must already have set TOKEN.
        initSocketIO(TOKEN);

        // 恢复保存的屏幕方向
        int orient = DeviceUtil.getScreenOrientation(this);
        // Only positive values are applied, and changeOrientation gives an angle only to codes 1
        // to 4.
        if (orient > 0) {
            changeOrientation(orient);
            LogUtil.info(TAG, "onResume restore orientation={}", orient);
        }
        LogUtil.info(TAG, "onResume");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (application != null) {
            // Unregistering here keeps remote commands from being delivered to a destroyed
            // activity.
            application.unregisterRemoteCommandHost(this);
        }
        LogUtil.info(TAG, "onDestroy");
    }

    /**
     * 初始化Socket并注册为远程命令的接收者.
     */
    private void initSocketIO(String token) {
        if (token == null) {
            LogUtil.error(TAG, "initSocketIO token is null, skip");
            return;
        }
        // The socket is started before the online notice is sent with the same token, and this
        // activity is made the target for remote commands last.
        application.initSocketIO(token);
        application.sendOnlineNotify(token);
        application.registerRemoteCommandHost(this); // 注册接管
        LogUtil.info(TAG, "initSocketIO done");
    }

    // ===== RemoteCommandHost 实现 =====
    /**
     * 收到 RELOAD 时关闭自己, 回到 PlayActivity 重新加载播放列表.
     */
    @Override
    public void onRemoteReload(String param) {
        LogUtil.info(TAG, "RemoteCommand RELOAD -> back to PlayActivity");
        reloadPlaylist();
    }

    @Override
    public void onRemoteRotation(int param) {
        // The value is passed unchanged, so remote rotation uses the same 1 to 4 codes as the
        // saved orientation in onResume.
        changeOrientation(param);
        LogUtil.info(TAG, "RemoteCommand ROTATION={}", param);
    }

    @Override
    public void onRemoteMessage(String param) {
        try {
            // Showing a dialog can throw, for example when the activity's window is already gone;
            // the error is logged and the message is dropped.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.menu_prompt)
                    .setMessage(param)
                    .setPositiveButton(R.string.menu_ok, null)
                    .create()
                    .show();
        } catch (Exception e) {
            LogUtil.error(TAG, e, "show alert error");
        }
    }

    @Override
    public void onRemoteUnhandled(String cmd, String param) {
        LogUtil.info(TAG, "RemoteCommand ignored type={} param={}", cmd, param);
    }

    @Override
    public Context getRemoteContext() {
        return this;
    }

    private void changeOrientation(int orientation) {
        // runOnUiThread runs the block at once on the UI thread and posts it otherwise, so remote
        // commands arriving on other threads can call this.
        runOnUiThread(() -> {
            if (webRotateContainer == null) return;
            // Codes 1 and 4 (angles 0 and 180) keep the container's width and height; codes 2 and
            // 3 (270 and 90) swap them. With a 1920 by 1080 container, code 2 stores SCREEN_WIDTH
            // 1080 and SCREEN_HEIGHT 1920. Any other code leaves the angle and the static sizes as
            // they were but still reports them.
            if (orientation == 1) {
                webRotateContainer.setAngle(0);
                Constants.SCREEN_WIDTH = webRotateContainer.getWidth();
                Constants.SCREEN_HEIGHT = webRotateContainer.getHeight(); 
            } else if (orientation == 2) {
                webRotateContainer.setAngle(270);
                Constants.SCREEN_WIDTH = webRotateContainer.getHeight();
                Constants.SCREEN_HEIGHT = webRotateContainer.getWidth(); 
            } else if (orientation == 3) {
                webRotateContainer.setAngle(90);
                Constants.SCREEN_WIDTH = webRotateContainer.getHeight();
                Constants.SCREEN_HEIGHT = webRotateContainer.getWidth(); 
            } else if (orientation == 4) {
                webRotateContainer.setAngle(180);
                Constants.SCREEN_WIDTH = webRotateContainer.getWidth();
                Constants.SCREEN_HEIGHT = webRotateContainer.getHeight(); 
            }

            // 调用分辨率修改接口, 上报旋转后的分辨率
            if (TOKEN != null) {
                ApiUtil.updateResolution(TOKEN, Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
            }
            LogUtil.info(TAG, "changeOrientation orientation={} angle={} width={},height={}", orientation, webRotateContainer.getAngle(), Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
        });
    }

    /**
     * 在新任务中重新启动 PlayActivity 加载播放列表, 并带上 token.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("token", TOKEN);
        // NEW_TASK with CLEAR_TASK clears the current task before PlayActivity starts, so it
        // becomes the task's root; finish() ends this instance as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens a dialog: Exit calls finishAffinity, which finishes this activity and those
        // below it in the task with the same affinity, while Cancel only closes the dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_prompt).setMessage(R.string.menu_next);
            builder.setNeutralButton(R.string.menu_exit, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finishAffinity();
                }
            });

            builder.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
        // Returns false for every key, including back, so the event is never reported as consumed
        // here.
        return false;
    }

}
