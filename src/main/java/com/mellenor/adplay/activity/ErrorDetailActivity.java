/*
 * Shows an error log passed in through an Intent, then appends diagnostic lines through the
 * LogManager singleton. The static start method launches it with the log text as an extra.
 * onCreate registers its TextView with LogManager, shows the passed text, and runs check. check
 * records the permission and connectivity state, then makes a test HTTP GET on a background thread
 * and appends the response or error text. getOkHttpClient builds an OkHttp client that uses the
 * platform's default trust manager and allows only TLS connection specs.
 */
package com.mellenor.adplay.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.mellenor.adplay.R;
import com.mellenor.adplay.utils.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * 异常前的日志展示页面
 */
public class ErrorDetailActivity extends AppCompatActivity {

    private static final String EXTRA_ERROR = "error_log";

    /**
     * Works from any Context; a Context that is not an Activity may need FLAG_ACTIVITY_NEW_TASK,
     * which is not added here.
     */
    public static void start(Context context, String errorLog) {
        Intent intent = new Intent(context, ErrorDetailActivity.class);
        intent.putExtra(EXTRA_ERROR, errorLog);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_detail);

        TextView tvErrorLog = findViewById(R.id.tv_error_log);

        // The view is handed to LogManager before the first setText and before the appendLog calls
        // that follow.
        LogManager.getInstance().setLogTextView(tvErrorLog);
        // 从 Intent 中获取异常信息并显示
        String errorLog = getIntent().getStringExtra(EXTRA_ERROR);
        // A missing extra gives null, which TextView shows as empty text.
        tvErrorLog.setText(errorLog);

        LogManager.getInstance().appendLog("init");
        check();
    }

    public void check() {
        // 检查网络权限
        int internetPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int networkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);

        // True only when both INTERNET and ACCESS_NETWORK_STATE are granted.
        boolean hasPermission = (internetPermission == PackageManager.PERMISSION_GRANTED) &&
                (networkPermission == PackageManager.PERMISSION_GRANTED);
        LogManager.getInstance().appendLog("权限:" + hasPermission);

        // 检查网络连接
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, meaning a null NetworkInfo, counts as not connected.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        LogManager.getInstance().appendLog("网络:" + isConnected);

        // The request runs on a new thread because Android does not allow network I/O on the main
        // thread. The result is appended from that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                LogManager.getInstance().appendLog("http start");

                String response = sendGetRequest("https://www.server.example/mapi/client/initV2");
                LogManager.getInstance().appendLog(response);
            }
        }).start();
    }

    /**
     * Never throws; every outcome becomes a string. A 200 response gives its body lines joined
     * with no separators, so "a" and "b" become "ab". Any other code gives text such as "Error:
     * 404", and an exception gives "Exception: " plus its message.
     */
    public static String sendGetRequest(String urlParam) {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        StringBuilder resultBuilder = new StringBuilder();

        try {

            URL url = new URL(urlParam);
            LogManager.getInstance().appendLog("http start2");

            // 1. 创建HTTP连接
            conn = (HttpURLConnection) url.openConnection();

            // 2. 设置请求参数
            conn.setRequestMethod("GET");    // 请求方法
            // Connecting and reading each have a 5-second limit, so a stalled server ends in the
            // exception branch rather than hanging the thread.
            conn.setConnectTimeout(5000);    // 连接超时5秒
            conn.setReadTimeout(5000);       // 读取超时5秒
            LogManager.getInstance().appendLog("http start3");

            // 3. 发送请求并获取响应码
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 4. 读取响应内容
                InputStream inputStream = conn.getInputStream();
                // No charset is given, so the body is decoded with the platform default.
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = reader.readLine()) != null) {
                    resultBuilder.append(line);
                }
            } else {
                resultBuilder.append("Error: ").append(responseCode);
            }

        } catch (Exception e) {
            LogManager.getInstance().appendLog("http error" + e.getMessage());
            e.printStackTrace();
            resultBuilder.append("Exception: ").append(e.getMessage());
        } finally {
            // 5. 关闭连接
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        return resultBuilder.toString();
    }

    /**
     * Builds the client and a request and logs the request URL. The request is not sent here, and
     * any failure while building the client is logged by its message.
     */
    public void test() {
        LogManager.getInstance().appendLog("start");
        try {

            getOkHttpClient();
            Request request = new Request.Builder()
                    .url("https://www.baidu.com")
                    .build();

            Log.d("Network", "开始执行请求: " + request.url());
            LogManager.getInstance().appendLog("开始请求: " + request.url());

        } catch (Exception e) {
            LogManager.getInstance().appendLog("请求失败: " + e.getMessage());
        }
    }

    public OkHttpClient getOkHttpClient() {
        try {
            // 创建信任管理器
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            // The first X509TrustManager found is used; the OkHttp builder below needs it as a
            // separate argument.
            for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
            if (defaultTrustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }
            final TrustManager[] trustManagers = new TrustManager[]{defaultTrustManager};

            // 创建 SSLContext
            SSLContext sslContext = SSLContext.getInstance("SSL");
            // No key managers are given, so the client presents no certificate of its own.
            sslContext.init(null, trustManagers, new java.security.SecureRandom());

            // 创建 OkHttpClient
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), defaultTrustManager)
                    .connectionSpecs(Arrays.asList(
                            ConnectionSpec.MODERN_TLS,
                            ConnectionSpec.COMPATIBLE_TLS
                    ));

            return builder.build();
        } catch (Exception e) {
            // Checked exceptions from the factory or SSLContext setup, and the no-trust-manager
            // case, reach callers as a RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
