/*
 * Wraps the player's server calls. Each method builds a parameter map, posts it through HttpUtil
 * and reports the outcome. Login, playlist loading and unbind parse the JSON reply and treat code
 * 1 as success. On each outcome they post a Message with a fixed what code to the application
 * handler. The other calls only log, or hand the raw body to the caller's callback. The playlist
 * reply carries an encrypted params string, which is decrypted with AesUtils' shared key before it
 * is forwarded. The QR code request skips HttpUtil.post and sends a GET through the OkHttp client
 * directly.
 */
package com.mellenor.adplay.utils;

import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.components.Constants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

public class ApiUtil {

    private static final String TAG = "ApiUtil";

    /**
     * Results arrive as handler messages sent from login, not as a return value.
     */
    public static void loginByToken(final String token, final boolean isSilence) {
        login("/client/login", "authToken", token, isSilence);
    }

    /**
     * 按硬件编码登录，结果与 loginByToken 相同：1101/1111 带硬件编码，1102/1112
     */
    public static void loginByhwCode(final String hwCode, final boolean isSilence) {
        login("/client/loginByHwCode", "hwCode", hwCode, isSilence);
    }

    /**
     * The key argument names the field that carries the credential. Success sends what=1101, or
     * 1111 when silent, with the credential as obj. A parse error or a code other than 1 sends
     * 1102, or 1112 when silent, with no obj.
     */
    private static void login(String path, String key, final String token, final boolean isSilence) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, token);
        params.put("loginMode", "ANDROID");
        params.put("channelName", Constants.CHANNEL_NAME);
        params.put("clientVersion", Constants.CLIENT_VERSION);

        LogUtil.info(TAG, "ready to login " + key + ":" + token);

        HttpUtil.post(path, params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String body) {
                try {
                    LogUtil.info(TAG, "login response:" + body);
                    JSONObject json = JSON.parseObject(body);
                    // A null parse result or any code other than 1 skips this block and falls
                    // through to the failure message below.
                    if (json != null && json.getIntValue("code") == 1) {
                        Message msg = Message.obtain();
                        if (isSilence) {
                            msg.what = 1111;
                        } else {
                            msg.what = 1101;
                        }
                        msg.obj = token;
                        MellenorApplication.getHandler().sendMessage(msg);
                        LogUtil.info(TAG, "call login api success:" + json.toString());
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "login failed token={},isSilence={}", token, isSilence);
                }

                // Also reached after a caught parse exception, so each reply that is not a success
                // produces one failure message.
                LogUtil.error(TAG, "call login api token={},isSilence={} error:" + body.toString(), token, isSilence);
                Message msg = Message.obtain();
                if (isSilence) {
                    msg.what = 1112;
                } else {
                    msg.what = 1102;
                }
                MellenorApplication.getHandler().sendMessage(msg);
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                LogUtil.error(TAG, e, "call login api fail token={},isSilence={}", token, isSilence);
                // A network failure sends 1102 with the token only for non-silent logins, while
                // the reply-failure path sends no obj. A silent network failure is only logged.
                if (!isSilence) {
                    Message msg = Message.obtain();
                    msg.what = 1102;
                    msg.obj = token;
                    MellenorApplication.getHandler().sendMessage(msg);
                }
            }
        });
    }

    public static void loadPlayList(final String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("authToken", token);
        // The same string is sent under both authToken and hwCode.
        params.put("hwCode", token);

        HttpUtil.post("/client/getScreenProgramsEncrypt", params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String body) {
                try {
                    JSONObject json = JSON.parseObject(body);
                    if (json != null && json.getIntValue("code") == 1) {
                        // The success message's obj is this reply, with the token added and params
                        // replaced by the decrypted object.
                        json.put("token", token);
                        String jiami = json.getString("params");
                        String jiemi = AesUtils.getInstance().decrypt(jiami);
                        // 解密失败时 jiemi 为 null，按加载失败处理（1402）
                        JSONObject params = Objects.requireNonNull(JSON.parseObject(jiemi), "params");
                        // Replacing the ciphertext string with the parsed object means the handler
                        // of 1401 reads params as a JSONObject.
                        json.put("params", params);

                        Message msg = Message.obtain();
                        msg.what = 1401;
                        msg.obj = json;
                        MellenorApplication.getHandler().sendMessage(msg);

                        LogUtil.info(TAG, "load playlist success:" + json.toString());
                        return;
                    }
                } catch (Exception e) {
                    // Exceptions thrown after the code check, such as a failed decryption, land
                    // here and then fall through to 1402.
                    LogUtil.error(TAG, e, "load playlist success but put json error");
                }
                Message msg = Message.obtain();
                msg.what = 1402;
                MellenorApplication.getHandler().sendMessage(msg);
                LogUtil.error(TAG, "load playlist error " + body.toString());
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                // A network failure sends the same 1402 as a bad reply, with no obj, so the
                // handler cannot tell the two apart.
                Message msg = Message.obtain();
                msg.what = 1402;
                MellenorApplication.getHandler().sendMessage(msg);
                LogUtil.error(TAG, "load playlist fail", e);
            }
        });
    }

    /**
     * Sends 1701 on code 1, and 1702 on a bad reply, a parse error or a network failure. Neither
     * message carries an obj.
     */
    public static void unbind(final String token) {
        Map<String, Object> params = new HashMap<>();
        params.put("authToken", token);

        LogUtil.info(TAG, "unbind token:" + token);

        HttpUtil.post("/client/unbindByToken", params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String body) {
                try {
                    LogUtil.info(TAG, "unbind response:" + body);
                    JSONObject json = JSON.parseObject(body);
                    if (json != null && json.getIntValue("code") == 1) {
                        Message msg = Message.obtain();
                        msg.what = 1701;
                        MellenorApplication.getHandler().sendMessage(msg);
                        LogUtil.info(TAG, "unbind api success:" + json.toString());
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "unbind failed " + token);
                }
                Message msg = Message.obtain();
                msg.what = 1702;
                MellenorApplication.getHandler().sendMessage(msg);
                LogUtil.error(TAG, "unbind api error:" + body.toString());
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                Message msg = Message.obtain();
                msg.what = 1702;
                MellenorApplication.getHandler().sendMessage(msg);
                LogUtil.error(TAG, "unbind login api fail");
            }
        });
    }

    /**
     * 上报终端屏幕实际分辨率
     */
    public static void updateResolution(String token, int screenWidth, int screenHeight) {
        // The reply and any failure are only logged; no message or callback reaches the caller.
        Map<String, Object> params = new HashMap<>();
        params.put("authToken", token);
        params.put("width", screenWidth);
        params.put("height", screenHeight);

        LogUtil.info(TAG, "updateResolution token={},width={},height={}", token, screenWidth, screenHeight);

        HttpUtil.post("/client/updateResolution", params,
                new HttpUtil.onResponse() {
                    @Override
                    public void handleResponse(String body) {
                        LogUtil.info(TAG, "updateResolution response:" + body);
                    }
                }, new HttpUtil.onFailure() {
                    @Override
                    public void handleFailure(IOException e) {
                        LogUtil.error(TAG, "updateResolution api fail");
                    }
                });
    }

    /**
     * The caller's callback gets the raw body unparsed. A network failure is only logged and never
     * reaches the caller.
     */
    public static void getScreenInfoFromClient(String authToken, HttpUtil.onResponse response) {
        Map<String, Object> params = new HashMap<>();
        params.put("authToken", authToken);

        LogUtil.info(TAG, "getScreenInfoFromClient authToken={}", authToken);

        HttpUtil.post("/client/getScreenInfoFromClient", params, response, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                LogUtil.error(TAG, "getScreenInfoFromClient api fail");
            }
        });
    }

    public static void updatePlayConfig(final String authToken,
                                        String configName, int value) {
        // With null callbacks, the outcome is only logged.
        updatePlayConfig(authToken, configName, value, null, null);
    }

    /**
     * 更新终端播放配置项
     */
    public static void updatePlayConfig(final String authToken,
                                        final String configName, final int value, final HttpUtil.onResponse onResponse, final HttpUtil.onFailure onFailure) {
        Map<String, Object> params = new HashMap<>();
        params.put("authToken", authToken);
        params.put("configName", configName);
        params.put("value", value);

        LogUtil.info(TAG, "updatePlayConfig token={},configName={},value={}", authToken, configName, value);

        HttpUtil.post("/client/clientUpdateScreenPlayConfig", params, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String body) {
                LogUtil.info(TAG, "updatePlayConfig response:" + body);

                // Both callbacks are optional and run after logging.
                if (onResponse != null) {
                    onResponse.handleResponse(body);
                }
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                LogUtil.error(TAG, "updatePlayConfig api fail");
                if (onFailure != null) {
                    onFailure.handleFailure(e);
                }
            }
        });
    }

    /**
     * 检查设备二维码绑定状态
     */
    public static void checkQrCodeBindState(String deviceCode, String deviceId, HttpUtil.onResponse response) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceCode", deviceCode);
        params.put("deviceId", deviceId);
        LogUtil.info(TAG, "checkQrCodeBindState deviceCode={} deviceId={}", deviceCode, deviceId);
        // The raw body goes to the caller's callback, while a network failure is only logged.
        HttpUtil.post("/client/checkQrCodeBindState", params, response, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                LogUtil.error(TAG, "checkQrCodeBindState api fail", e);
            }
        });
    }

    /**
     * 读取屏幕信息中的播放方向：2001 带 Integer playDirection
     */
    public static void getScreenOrientation(String token) {
        // Message 2001 is sent only when code is 1 and params is present. getInteger gives null
        // when playDirection is missing, so obj can be null. Otherwise nothing is sent.
        getScreenInfoFromClient(token, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String body) {
                try {
                    JSONObject json = JSON.parseObject(body);
                    if (json != null && json.getIntValue("code") == 1 && json.getJSONObject("params") != null) {
                        MellenorApplication.sendMessage(2001, 0, json.getJSONObject("params").getInteger("playDirection"));
                        return;
                    }
                } catch (Exception e) {
                    LogUtil.error(TAG, e, "getScreenOrientation error");
                }
                LogUtil.error(TAG, "getScreenOrientation failed body={}", body);
            }
        });
    }

    /**
     * 从服务器取设备二维码图片：1201 带图片字节，失败 1202 带设备编号
     */
    public static void loadQrCode(final String deviceCode) {
        // deviceCode is appended to the query string as given.
        Request request = new Request.Builder()
                .url("https://www.player.example/mapi/client/qrcode?deviceCode=" + deviceCode)
                .build();
        HttpUtil.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.error(TAG, e, "loadQrCode fail deviceCode={}", deviceCode);
                MellenorApplication.sendMessage(1202, 0, deviceCode);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check, so it is consumed on both paths. A 2xx
                // status sends 1201 with the image bytes; any other status sends 1202 with
                // deviceCode.
                byte[] bytes = response.body().bytes();
                if (response.isSuccessful()) {
                    MellenorApplication.sendMessage(1201, 0, bytes);
                } else {
                    LogUtil.error(TAG, "loadQrCode fail deviceCode={} code={}", deviceCode, response.code());
                    MellenorApplication.sendMessage(1202, 0, deviceCode);
                }
            }
        });
    }

    public static void getSyncplayHost(String authToken, HttpUtil.onResponse response, HttpUtil.onFailure failure) {
        Map<String, Object> params = new HashMap<>();
        params.put("authToken", authToken);
        LogUtil.info(TAG, "getSyncplayHost authToken={}", authToken);
        // The caller's callbacks are passed to HttpUtil.post unchanged.
        HttpUtil.post("/syncplay/getMasterHost", params, response, failure);
    }

    public static void updateMasterHost(String token, String host, HttpUtil.onResponse response, HttpUtil.onFailure failure) {
        Map<String, Object> params = new HashMap<>();
        params.put("authToken", token);
        params.put("host", host);
        LogUtil.info(TAG, "updateMasterHost token={},host={}", token, host);
        // The caller's callbacks are passed to HttpUtil.post unchanged, with no logging of the
        // outcome.
        HttpUtil.post("/syncplay/updateHost", params, response, failure);
    }
}
