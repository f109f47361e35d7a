/*
 * Sits between the login screen and PlayActivity when the external storage write permission is
 * missing, carrying the "token" and "playlist" extras through unchanged. If the permission is
 * already granted it moves straight on. Otherwise it explains the request in a dialog, requests
 * write and read storage, and on denial offers to ask again or to continue without it. Each grant,
 * denial and continue path ends in showPlay, and the back key instead relaunches the app in a
 * fresh task.
 */
package com.mellenor.adplay.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mellenor.adplay.R;
import com.mellenor.adplay.activity.base.BaseActivity;
import com.mellenor.adplay.utils.LogUtil;

public class PermissionActivity extends BaseActivity {

    private static final String TAG = "PermissionActivity";
    /**
     * Both values come from the launching intent and are only passed on to PlayActivity, never
     * read here.
     */
    private String token;
    private String playlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        Intent intent = getIntent();
        token = intent.getStringExtra("token");
        playlist = intent.getStringExtra("playlist");

        checkPermission(); // 检查权限
    }

    /**
     * 检查存储读写权限
     */
    private void checkPermission() {
        // The request waits until the user confirms the explanatory dialog; the dialog has no
        // cancel button, so the request is the only way on from it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 首次请求
            new AlertDialog.Builder(this).setTitle("提示").setMessage("为了更流畅的播放投屏内容，请允许使用本地存储进行缓存。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request code 0x007F is what onRequestPermissionsResult matches to recognise
                    // this request.
                    ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    }, 0x007F);
                }
            }).create().show();
        } else {
            LogUtil.info(TAG, "checkPermission SUCCESS");
            showPlay();
        }
    }

    private void showPlay() {
        Intent intent = new Intent(PermissionActivity.this, PlayActivity.class);
        intent.putExtra("token", token);
        intent.putExtra("playlist", playlist);
        // Clearing the task leaves PlayActivity as the only screen, so back cannot return to this
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 清空任务栈，新建任务
        startActivity(intent);
        finish(); // 销毁当前Activity
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogUtil.info(TAG, "onRequestPermissionsResult requestCode={}", requestCode);
        // Only the first result, write storage, is checked. An empty result array or a different
        // request code falls through to the else branch and opens playback.
        if (requestCode == 0x007F && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            // 权限被拒绝时提示，并询问是否重新授权
            new AlertDialog.Builder(this).setTitle("提示").setMessage("不使用本地存储会导致内容播放不流畅且占用网络带宽，是否重新授权？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.info(TAG, "onRequestPermissionsResult Confirm");
                    ActivityCompat.requestPermissions(PermissionActivity.this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                    }, 0x007F);
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LogUtil.info(TAG, "onRequestPermissionsResult Cancle");
                    // Declining the retry still continues to playback, only without the storage
                    // permission.
                    showPlay();
                }
            }).create().show();
        } else {
            LogUtil.info(TAG, "onRequestPermissionsResult SUCCESS");
            showPlay();
        }
    }

    // 捕获返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back starts the package's launch intent in a cleared task, which restarts the app's
            // start screen rather than going back.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK); // 清空任务栈，新建任务
            startActivity(intent);
            finish(); // 销毁当前Activity
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
