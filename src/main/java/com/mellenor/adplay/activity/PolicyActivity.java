/*
 * Shows a policy text fetched from the server in a scrollable text view. onCreate prepares the
 * view and starts ShowPolicyTask. That task downloads a JSON article on a background thread with
 * OkHttp, then parses `params.content` as HTML on the main thread. A failed request shows a
 * network error message instead, and the back key relaunches the app in a fresh task.
 */
package com.mellenor.adplay.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mellenor.adplay.R;
import com.mellenor.adplay.activity.base.BaseActivity;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 协议政策
 *
 */
public class PolicyActivity extends BaseActivity {

    private static final String TAG = "PolicyActivity";
    private TextView txtPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_policy);
        txtPolicy = findViewById(R.id.txtPolicy);
        txtPolicy.setVerticalScrollBarEnabled(true); // 启用垂直滚动条
        // ScrollingMovementMethod lets the TextView itself scroll long policy text without a
        // surrounding ScrollView.
        txtPolicy.setMovementMethod(ScrollingMovementMethod.getInstance()); //设置TextView可以滚动
        new ShowPolicyTask().execute("https://www.qrbind.example/mapi/article/read?id=702821068489883648"); // 访问url获取最新政策
    }

    // 捕获返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 清空任务栈，新建任务
            startActivity(intent);
            finish(); // 销毁当前Activity
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 异步任务显示更新政策
     */
    class ShowPolicyTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url("https://www.qrbind.example/mapi/article/read?id=702821068489883648").build();
            // try-with-resources closes the response on every path, including the early return for
            // a non-success status.
            try (Response response = client.newCall(request).execute()) { // 使用try-with-resources确保Response被正确关闭
                if (!response.isSuccessful()) {
                    // A non-2xx status and an IOException both return null, which onPostExecute
                    // shows as the network error text.
                    return null; // 读取失败返回空
                }
                return response.body().string();
            } catch (IOException e) {
                e.printStackTrace();
                return null; // 读取失败返回空
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (result != null) {
                try { // 解析JSON响应
                    JSONObject jsonObject = new JSONObject(result);
                    // The policy HTML must be at params.content; a missing key throws
                    // JSONException, which is caught and leaves the view's text unchanged.
                    String policy = jsonObject.getJSONObject("params").getString("content");
                    // Html.fromHtml renders the tags as styled text rather than showing them
                    // literally.
                    txtPolicy.setText(Html.fromHtml(policy)); // 设置投屏协议文本内容
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null result, from a failed status or an IOException, shows this retry hint
                // instead of the policy.
                txtPolicy.setText("读取内容失败,请检查网络后再试");
            }
        }
    }
}
