/*
 * Startup screen: it measures the display, registers the device with the server through one
 * Retrofit call, stores the returned device id in Constants, then opens the login screen chosen by
 * the channel saved in SpUtil and finishes itself. The Retrofit callback executor posts to the
 * main looper, so onResponse and onFailure run on the UI thread and can start activities directly.
 * Every failure goes to ErrorDetailActivity instead: an HTTP error, a body whose code is not 1, or
 * a network exception.
 */
package com.mellenor.adplay.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.mellenor.adplay.R;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.activity.login.MellenorActivity;
import com.mellenor.adplay.activity.login.ToupingActivity;
import com.mellenor.adplay.api.ApiService;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.DeviceUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.PackageUtil;
import com.mellenor.adplay.utils.SpUtil;

import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * 启动页：注册设备，取得设备编号，再打开所选渠道的登录页
 */
public class LaunchActivity extends BaseActivity {
    private static final String TAG = "LaunchActivity";
    private static final String API_BASE_URL = "https://www.server.example/mapi/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        // Must come before initDevice, because the registration call sends Constants.SCREEN_WIDTH
        // and SCREEN_HEIGHT, which otherwise still hold their 1920x1080 defaults.
        resetScreenResolution();
        initDevice();
    }

    /**
     * 设备注册（client/initV2），回调在主线程执行
     */
    private void initDevice() {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(API_BASE_URL)
                .addConverterFactory(new Retrofit2ConverterFactory())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        mainHandler.post(command);
                    }
                })
                .build();
        // The package channel code fills both the third and the fourth argument of initV2, next to
        // the fixed Constants.CHANNEL_NAME.
        String channelCode = PackageUtil.getChannelName(this);
        retrofit.create(ApiService.class).initV2(getString(R.string.app_name), DeviceUtil.getDeviceId(this),
                channelCode, channelCode, Constants.CHANNEL_NAME, "ANDROID", Constants.CLIENT_VERSION,
                Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, String.valueOf(Build.VERSION.SDK_INT),
                Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT).enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                JSONObject body = response.body();
                LogUtil.info(TAG, "initV2 response http={} body={}", response.code(), body);
                // Success needs both a parsed body and code 1; Retrofit gives a null body for
                // non-2xx replies, and the HTTP status is put into the error text in either case.
                if (body == null || body.getIntValue("code") != 1) {
                    showError("设备注册失败: HTTP " + response.code() + " " + body);
                    return;
                }
                JSONObject params = body.getJSONObject("params");
                // Set before openLogin runs, since openLogin logs it and passes it on to the next
                // screen.
                Constants.DEVICE_UNIQUE_ID = params.getString("deviceUniqueId");
                openLogin(params);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                LogUtil.error(TAG, t, "initV2 error={}", t.getMessage());
                showError("设备注册失败: " + t);
            }
        });
    }

    /**
     * 按保存的渠道打开登录页
     */
    private void openLogin(JSONObject params) {
        String channel = SpUtil.get(getApplicationContext(), "CHANNEL");
        LogUtil.info(TAG, "openLogin channel={} deviceUniqueId={}", channel, Constants.DEVICE_UNIQUE_ID);
        Intent intent;
        // Only the exact saved values TOUPING and MELLENOR pick those two screens; anything else
        // falls through to LoginActivity.
        if ("TOUPING".equals(channel)) {
            intent = new Intent(this, ToupingActivity.class);
        } else if ("MELLENOR".equals(channel)) {
            intent = new Intent(this, MellenorActivity.class);
            intent.putExtra("deviceCode", Constants.DEVICE_UNIQUE_ID);
            // getBooleanValue yields false when the registration params have no hasNewVersion key.
            intent.putExtra("hasNewVersion", params.getBooleanValue("hasNewVersion"));
        } else {
            // 有本地令牌时静默登录，结果（1111/1112）由 LoginActivity 处理
            String token = SpUtil.get(getApplicationContext(), SpUtil.TOKEN);
            if (!"".equals(token)) {
                ApiUtil.loginByToken(token, true);
            }
            intent = new Intent(this, LoginActivity.class);
            intent.putExtra("deviceUniqueId", Constants.DEVICE_UNIQUE_ID);
        }
        // finish() takes the launch screen off the back stack, so going back from the login screen
        // does not run registration again.
        startActivity(intent);
        finish();
    }

    /**
     * Opens the error screen with the message and closes this one, so the app does not stay on the
     * launch layout.
     */
    private void showError(String error) {
        ErrorDetailActivity.start(this, error);
        finish();
    }
}
