/*
 * Starts the app through the Sophix hot-fix framework. On attach it installs MultiDex and then
 * configures and initializes SophixManager with the installed version name, logging patch-load
 * results. The nested stub names MellenorApplication as the real application entry.
 */
package com.mellenor.adplay;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.multidex.MultiDex;

import com.taobao.sophix.SophixApplication;
import com.taobao.sophix.SophixEntry;
import com.taobao.sophix.SophixManager;
import com.taobao.sophix.listener.PatchLoadStatusListener;

@Keep
public class SophixStubApplication extends SophixApplication {
    private final String TAG = "SophixStubApplication";
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        // MultiDex is installed before initSophix, so classes in secondary dex files can be
        // reached during setup.
        MultiDex.install(this);
        initSophix();
    }
    private void initSophix() {
        // Kept as the reported version if the package lookup throws, since the catch ignores the
        // error.
        String appVersion = "0.0.0";
        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        final SophixManager instance = SophixManager.getInstance();
        instance.setContext(this).setUsingEnhance(true).setAppVersion(appVersion).setSecretMetaData(null, null, null).setEnableDebug(false).setEnableFullLog().setPatchLoadStatusStub(new PatchLoadStatusListener() {
            @Override
            public void onLoad(final int mode, final int code, final String info, final int handlePatchVersion) {
                // Only codes 1 and 12 are logged; any other code passes silently.
                if (code == 1) {
                    // 表明补丁加载成功
                    Log.i(TAG, "sophix load patch success!");
                } else if (code == 12) {
                    // 表明新补丁生效需要重启
                    Log.i(TAG, "sophix preload patch success. restart app to make effect.");
                }

            }
        }).initialize();
    }
    @Keep
    @SophixEntry(MellenorApplication.class)
    static class RealApplicationStub {}
}
