/*
 * Shows and edits the player's settings on a screen driven by focus and clicks, with player type,
 * full-screen video, full-screen image and how long each image shows. It reads the current values
 * from ConfigUtil to fill the labels. One shared focus listener restyles the buttons, and one
 * shared click listener dispatches on the view id. Most changes are saved locally first and then
 * sent to the server with the TOKEN passed in by the launching Intent. The unbind button asks for
 * confirmation, then after a delay clears the stored token and relaunches the app in a fresh task.
 */
package com.mellenor.adplay.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.utils.ApiUtil;
import com.mellenor.adplay.utils.ConfigUtil;
import com.mellenor.adplay.utils.HttpUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.SpUtil;
import com.mellenor.adplay.utils.ToastUtil;

import java.io.IOException;

public class ConfigActivity extends BaseActivity {

    private static final String TAG = "ConfigActivity";

    /**
     * Bound device token from the launching Intent's "TOKEN" extra; it is sent with every server
     * sync and with the unbind call, and is null if the extra was not supplied.
     */
    private String TOKEN;

    private Button btnCfgPlayer1;
    private Button btnCfgPlayer2;
    private Button btnCfgVideo1;
    private Button btnCfgVideo2;
    private Button btnCfgImage1;
    private Button btnCfgImage2;
    private Button btnCfgTime1;
    private Button btnCfgTime2;
    private Button btnCfgUnbind;
    private Button btnCfgBack;

    //当前图片播放时间
    private int imageShowTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        // Must be read before initView, because the click handlers built there use TOKEN.
        TOKEN = getIntent().getStringExtra("TOKEN");

        initView();
    }

    private void initView() {
        btnCfgPlayer1 = findViewById(R.id.btnCfgPlayer1);
        btnCfgPlayer2 = findViewById(R.id.btnCfgPlayer2);
        btnCfgVideo1 = findViewById(R.id.btnCfgVideo1);
        btnCfgVideo2 = findViewById(R.id.btnCfgVideo2);
        btnCfgImage1 = findViewById(R.id.btnCfgImage1);
        btnCfgImage2 = findViewById(R.id.btnCfgImage2);
        btnCfgTime1 = findViewById(R.id.btnCfgTime1);
        btnCfgTime2 = findViewById(R.id.btnCfgTime2);
        btnCfgUnbind = findViewById(R.id.btnCfgUnbind);
        btnCfgBack = findViewById(R.id.btnCfgBack);

        // Gives the back button the starting focus, so a remote's D-pad begins there and its focus
        // callback applies the highlighted style.
        btnCfgBack.requestFocus();

        //播放器设置
        final TextView txtCfgPlayer = findViewById(R.id.txtCfgPlayer);
        boolean isTxPlayer = ConfigUtil.isTxPlayer(ConfigActivity.this);
        if (isTxPlayer) {
            txtCfgPlayer.setText("播放器(主)");
        } else {
            txtCfgPlayer.setText("播放器(备)");
        }

        //视频全屏设置
        final TextView txtCfgVideo = findViewById(R.id.txtCfgVideo);
        boolean videoFullScreen = ConfigUtil.isVideoFullScreen();
        if (videoFullScreen) {
            txtCfgVideo.setText("全屏");
        } else {
            txtCfgVideo.setText("默认");
        }

        //图片全屏设置
        final TextView txtCfgImage = findViewById(R.id.txtCfgImage);
        boolean imageFullScreen = ConfigUtil.isImageFullScreen();
        if (imageFullScreen) {
            txtCfgImage.setText("全屏");
        } else {
            txtCfgImage.setText("默认");
        }

        //图片时间设置
        imageShowTime = ConfigUtil.getImageShowTime() / 1000;  //秒
        final TextView txtCfgTime = findViewById(R.id.txtCfgTime);
        txtCfgTime.setText(imageShowTime + " 秒");

        LogUtil.info(TAG, "ConfigUtil {},{},{}",
                ConfigUtil.isImageFullScreen(),
                ConfigUtil.isVideoFullScreen(),
                ConfigUtil.getImageShowTime());

        // Must list the same ten buttons as setButtonActive, because a button missing from either
        // list loses its listeners or its restyling.
        final Button[] btns = new Button[]{
                btnCfgPlayer1, btnCfgPlayer2,
                btnCfgImage1, btnCfgImage2,
                btnCfgTime1, btnCfgTime2,
                btnCfgBack, btnCfgUnbind,
                btnCfgVideo1, btnCfgVideo2,
        };

        for (Button button : btns) {
            button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Fires on both gaining and losing focus; on a loss every button, including
                    // this one, goes back to the unfocused style.
                    setButtonActive(v, hasFocus);
                }
            });
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int id = v.getId();

                    if (id == R.id.btnCfgPlayer1) {
                        // The player type is saved only locally; unlike the other settings, it is
                        // not sent through updatePlayConfig.
                        ConfigUtil.setPlayerType(getApplicationContext(), ConfigUtil.SP_TX_PLAYER);

                        txtCfgPlayer.setText("播放器(主)");
                    } else if (id == R.id.btnCfgPlayer2) {
                        ConfigUtil.setPlayerType(getApplicationContext(), ConfigUtil.SP_ALI_PLAYER);
                        txtCfgPlayer.setText("播放器(备)");
                    } else if (id == R.id.btnCfgVideo1) {
                        ConfigUtil.setCfgVideoFullScreen(0);

                        // The local value is already saved, so a failed sync leaves the device and
                        // the server out of step until the user tries again.
                        updatePlayConfig("cfgVideoFullScreen", 0);

                        txtCfgVideo.setText("默认");
                    } else if (id == R.id.btnCfgVideo2) {
                        ConfigUtil.setCfgVideoFullScreen(1);

                        updatePlayConfig("cfgVideoFullScreen", 1);

                        txtCfgVideo.setText("全屏");
                    } else if (id == R.id.btnCfgImage1) {
                        ConfigUtil.setCfgImageFullScreen(0);

                        updatePlayConfig("cfgImageFullScreen", 0);

                        txtCfgImage.setText("默认");
                    } else if (id == R.id.btnCfgImage2) {
                        ConfigUtil.setCfgImageFullScreen(1);

                        updatePlayConfig("cfgImageFullScreen", 1);

                        txtCfgImage.setText("全屏");
                    } else if (id == R.id.btnCfgTime1) {

                        // Caps the value at 60 s; at 60 the press returns before anything is saved
                        // or synced, so the value stays 60 rather than becoming 61.
                        if (imageShowTime >= 60) return;
                        imageShowTime++;

                        // For example, 7 s is stored and synced as 7000 ms.
                        ConfigUtil.setCfgImageShowTime(imageShowTime * 1000);
                        txtCfgTime.setText(imageShowTime + " 秒");

                        updatePlayConfig("cfgImageShowTime", imageShowTime * 1000);

                    } else if (id == R.id.btnCfgTime2) {

                        // Floor of 3 s; a press at 3 does nothing. A stored value already outside
                        // 3 to 60 is not clamped until a press moves it.
                        if (imageShowTime <= 3) return;
                        imageShowTime--;

                        ConfigUtil.setCfgImageShowTime(imageShowTime * 1000);
                        txtCfgTime.setText(imageShowTime + " 秒");

                        updatePlayConfig("cfgImageShowTime", imageShowTime * 1000);

                    } else if (id == R.id.btnCfgUnbind) {

                        // When unbinding is disabled, an information dialog replaces the
                        // confirmation and the method returns before any network or local change.
                        if (Constants.IS_DISABLE_UNBIND) {

                            AlertDialog.Builder dialog = new AlertDialog.Builder(ConfigActivity.this);
                            dialog.setTitle(R.string.menu_prompt).setMessage(R.string.menu_unbind_error);
                            dialog.setPositiveButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            dialog.create().show();
                            return;
                        }

                        AlertDialog.Builder dialog = new AlertDialog.Builder(ConfigActivity.this);
                        dialog.setTitle("确定要解除绑定吗").setMessage(R.string.menu_unbind_confirm);
                        // The confirm action sits on the neutral button, with cancel on the
                        // negative one.
                        dialog.setNeutralButton(R.string.menu_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                //解绑
                                ApiUtil.unbind(TOKEN);

                                ToastUtil.show(getApplicationContext(), "请稍后");
                                // The local cleanup runs 3000 ms after the unbind request is
                                // issued, on the application handler rather than on this activity.
                                MellenorApplication.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Clearing the stored token and orientation setting means
                                        // the relaunched app starts without a binding.
                                        SpUtil.set(getApplicationContext(), SpUtil.TOKEN, "");
                                        SpUtil.set(getApplicationContext(), Constants.SCREEN_ORIENTATION_SETTING, "");
                                        ((MellenorApplication) getApplication()).stopSocketIOClient();

                                        Intent intent = getPackageManager()
                                                .getLaunchIntentForPackage(getPackageName());
                                        // NEW_TASK together with CLEAR_TASK removes the current
                                        // task's activities, so the app restarts from its launcher
                                        // entry.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        ConfigActivity.this.finish();
                                    }
                                }, 3000);
                            }
                        });
                        dialog.setNegativeButton(R.string.menu_cancle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    } else if (id == R.id.btnCfgBack) {
                        //重启
                        restartApp();
                    }
                }
            });
        }
    }

    /**
     * Sends one setting to the server without blocking. Success is only logged, and a failure
     * shows a toast and logs the error with the setting's name and value. Neither path changes
     * local state.
     */
    private void updatePlayConfig(final String configName, final int value) {
        ApiUtil.updatePlayConfig(TOKEN, configName, value, new HttpUtil.onResponse() {
            @Override
            public void handleResponse(String responseData) {
                LogUtil.info(TAG, "updatePlayConfig success configName={} value={} result={}", configName, value, responseData);
            }
        }, new HttpUtil.onFailure() {
            @Override
            public void handleFailure(IOException e) {
                ToastUtil.show(getApplicationContext(), "设置同步失败，请稍后重试");
                LogUtil.error(TAG, e, "updatePlayConfig fail configName={} value={}", configName, value);
            }
        });
    }

    /**
     * Restyles all ten buttons on every focus change. Only the button whose id matches the event
     * and that has just gained focus gets the highlighted background and white text. All others
     * get the plain background and blue text.
     */
    private void setButtonActive(View view, boolean hasFocus) {
        final Button[] btns = new Button[]{
                btnCfgPlayer1, btnCfgPlayer2,
                btnCfgImage1, btnCfgImage2,
                btnCfgTime1, btnCfgTime2,
                btnCfgBack, btnCfgUnbind,
                btnCfgVideo1, btnCfgVideo2,
        };
        for (Button button : btns) {
            if (button.getId() == view.getId() && hasFocus) {
                button.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_navigation));
                button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            } else {
                button.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.button_navigation_cancle));
                button.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlue));
            }
        }
    }

    /**
     * 监听按键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //重启桌面程序
            restartApp();
        }
        // Returns false for every key, including back after restartApp, so no key event is
        // reported as consumed here.
        return false;
    }
}
