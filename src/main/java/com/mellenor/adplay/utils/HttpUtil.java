/*
 * Sends asynchronous form POSTs through one shared OkHttp client and hands results to callback
 * interfaces on OkHttp's worker thread. Paths without a scheme are prefixed with the API host, and
 * form values are turned into strings. A non-2xx status becomes an IOException and takes the same
 * failure path as a network error, while a successful body is passed on as a JSONObject when it
 * parses as one.
 */
package com.mellenor.adplay.utils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {

    private static final String TAG = "HttpUtil";
    private static final String API_HOST = "https://www.player.example/mapi";
    private static final String SOCKET_IO_HOST = "https://www.player.example:8388";

    /**
     * One client for all calls so connections and threads are pooled; getClient exposes it to
     * other callers.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 响应回调：两种形式都有默认实现并互相转交，匿名类只需覆盖其中一个。
     * handleResponse(Call, Object) 收到的 Object 在响应体为 JSON 对象时是 org.json.JSONObject，否则是 String。
     */
    public interface onResponse {
        default void handleResponse(String body) {
        }

        default void handleResponse(Call call, Object response) {
            // Forwards to the String form, so an implementation that overrides neither method does
            // nothing.
            handleResponse(String.valueOf(response));
        }
    }

    /**
     * 失败回调：网络异常或非 2xx 响应
     */
    public interface onFailure {
        default void handleFailure(IOException e) {
        }

        default void handleFailure(Call call, IOException e) {
            handleFailure(e);
        }
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static String getSocketIOHost() {
        return SOCKET_IO_HOST;
    }

    /**
     * 异步表单 POST，没有协议头的地址拼接到接口地址后
     */
    public static void post(String url, Map<String, ?> params, final onResponse onResponse, final onFailure onFailure) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            // E.g. "/x" becomes API_HOST + "/x"; the path is joined as given, so it needs its own
            // leading slash.
            url = API_HOST + url;
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // String.valueOf turns a null value into the text "null".
            form.add(entry.getKey(), String.valueOf(entry.getValue()));
        }
        // Final copy, because url was reassigned and the anonymous callback can only capture
        // effectively final locals.
        final String requestUrl = url;
        Request request = new Request.Builder().url(requestUrl).post(form.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.error(TAG, e, "post fail url={}", requestUrl);
                if (onFailure != null) {
                    onFailure.handleFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Read before the status check; string() loads the whole body into memory and
                // closes it.
                String body = response.body().string();
                if (!response.isSuccessful()) {
                    // Calls this callback's own onFailure, so an HTTP error is logged and
                    // forwarded like a network error, e.g. status 500 gives the message "HTTP 500
                    // " followed by the URL.
                    onFailure(call, new IOException("HTTP " + response.code() + " " + requestUrl));
                    return;
                }
                if (onResponse != null) {
                    onResponse.handleResponse(call, toJsonOrString(body));
                }
            }
        });
    }

    private static Object toJsonOrString(String body) {
        try {
            // A JSON array or plain text fails to parse here and is returned as the raw String.
            return new JSONObject(body);
        } catch (Exception e) {
            return body;
        }
    }
}
