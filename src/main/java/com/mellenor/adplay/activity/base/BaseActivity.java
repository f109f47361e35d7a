/*
 * Base activity for every screen: it stays registered with ActvityContainer for its whole lifetime
 * and offers two helpers, one that restarts the app from its launch intent and one that copies the
 * current display size into Constants for later requests.
 */
package com.mellenor.adplay.activity.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.utils.LogUtil;

/**
 * 所有页面的基类：登记到ActvityContainer，提供重启应用和重置分辨率
 */
public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActvityContainer.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActvityContainer.getInstance().removeActivity(this);
    }

    /**
     * 重启应用：在新的任务栈中打开启动页，并关闭当前页面
     */
    public void restartApp() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // CLEAR_TASK together with NEW_TASK drops every activity in the existing task, so the
        // launch screen starts fresh instead of on top of old screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
        LogUtil.info(TAG, "restartApp from {}", getClass().getSimpleName());
    }

    /**
     * 按当前屏幕重新设置分辨率
     */
    public void resetScreenResolution() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Overwrites the Constants defaults with the display size at call time, so the values are
        // only as current as the last call.
        Constants.SCREEN_WIDTH = metrics.widthPixels;
        Constants.SCREEN_HEIGHT = metrics.heightPixels;
        LogUtil.info(TAG, "resetScreenResolution width={},height={}", Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);
    }
}
