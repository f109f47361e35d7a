/*
 * Opens each activity with Robolectric's ActivityController and checks two things: the activity
 * does not finish on start, and every listed view id is found. opens() builds the intent from
 * alternating key and value strings and takes the activity through setup, then pause, stop and
 * destroy. After each screen it closes the sockets the activity and the app opened, so nothing
 * from one screen keeps running into the next. No server runs here, so only opening and layout are
 * checked, not loaded data. The Wi-Fi address is set to loopback before the sync screens, which
 * listen on it.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mellenor.adplay.activity.ConfigActivity;
import com.mellenor.adplay.activity.ErrorDetailActivity;
import com.mellenor.adplay.activity.LaunchActivity;
import com.mellenor.adplay.activity.LoginActivity;
import com.mellenor.adplay.activity.MainActivity;
import com.mellenor.adplay.activity.PermissionActivity;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.PolicyActivity;
import com.mellenor.adplay.activity.SyncPlayMasterActivity;
import com.mellenor.adplay.activity.SyncPlaySlaveActivity;
import com.mellenor.adplay.activity.WebActivity;
import com.mellenor.adplay.activity.login.AgentActivity;
import com.mellenor.adplay.activity.login.MellenorActivity;
import com.mellenor.adplay.activity.login.ToupingActivity;
import com.mellenor.adplay.start.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

/**
 * Every activity of the manifest opens with the extras its code reads, and the views that its
 * onCreate looks up are there.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * A single image program as a JSON array. It is the programs extra of the sync screens and,
     * wrapped under "main", the playlist of the play screens.
     */
    private static final String PROGRAMS = "[{\"type\":2,\"url\":\"/media/img1.png\",\"showTime\":5000}]";

    /**
     * extras holds key, value, key, value and must have an even length, because each step reads
     * extras[i + 1].
     */
    private static void opens(Class<? extends Activity> type, String[] extras, int... ids) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup runs create, start, postCreate, resume and makes the activity visible, so
        // everything onCreate and onResume do is done before the checks.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        // LaunchActivity finishes once registration has answered, here without a server
        assertFalse(type.getSimpleName(), activity.isFinishing() && type != LaunchActivity.class);
        for (int id : ids) {
            // On failure the message names the activity and the resource entry name of the missing
            // id.
            assertNotNull(type.getSimpleName() + " " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id),
                    activity.findViewById(id));
        }
        // Destroying through the controller runs the activity's own teardown before its sockets
        // are closed below.
        controller.pause().stop().destroy();
        // no server here: the sockets of the screen and the app (and its heartbeat) would keep reconnecting
        AppRunner.closeSockets(activity);
        // closeAll runs after closeSockets and ends anything else AppRunner tracks, so the next
        // opens() call starts with nothing left over.
        AppRunner.closeAll();
    }

    /**
     * The varargs give opens the String[] it expects; extras() with no arguments gives an empty
     * array.
     */
    private static String[] extras(String... pairs) {
        return pairs;
    }

    @Test
    public void everyScreenOpensWithItsViews() {
        // LaunchActivity and PermissionActivity list no ids; for them only opening without
        // finishing is checked.
        opens(LaunchActivity.class, extras());
        opens(LoginActivity.class, extras("deviceUniqueId", "ABC123XYZ9"),
                R.id.imageQrcode, R.id.txtAppNotice, R.id.txtClientVersion, R.id.txtDeviceUniqueId, R.id.btnKefu);
        opens(PermissionActivity.class, extras("token", "t1", "playlist", "{}"));
        opens(PlayActivity.class, extras("token", "t1", "playlist", "{\"main\":" + PROGRAMS + "}"),
                R.id.playContainer, R.id.mainRecyclerView, R.id.floatImageView, R.id.marqueeTextView,
                R.id.fullscreenContainer, R.id.playInfoContainer, R.id.txtPlayInfo);
        // The key here is upper-case "TOKEN", while the other screens take "token".
        opens(ConfigActivity.class, extras("TOKEN", "t1"),
                R.id.btnCfgBack, R.id.btnCfgImage1, R.id.btnCfgImage2, R.id.btnCfgPlayer1, R.id.btnCfgPlayer2,
                R.id.btnCfgTime1, R.id.btnCfgTime2, R.id.btnCfgUnbind, R.id.btnCfgVideo1, R.id.btnCfgVideo2,
                R.id.txtCfgImage, R.id.txtCfgPlayer, R.id.txtCfgTime, R.id.txtCfgVideo);
        opens(WebActivity.class, extras("url", "https://cdn.media.example/page.html", "token", "t1"), R.id.webRotateContainer);
        opens(PolicyActivity.class, extras(), R.id.txtPolicy);
        opens(ErrorDetailActivity.class, extras("error_log", "error"), R.id.tv_error_log);
        // the master listens on the Wi-Fi address: loopback here
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Both sync screens get the same extras, with an empty syncPlayInfo object.
        opens(SyncPlayMasterActivity.class, extras("token", "t1", "programs", PROGRAMS, "syncPlayInfo", "{}"),
                R.id.spMasterImageView, R.id.spMasterTxVideoView, R.id.syncInfoOverlay, R.id.syncInfoText, R.id.syncRoleText);
        opens(SyncPlaySlaveActivity.class, extras("token", "t1", "programs", PROGRAMS, "syncPlayInfo", "{}"),
                R.id.spSlaveImageView, R.id.spSlaveTxVideoView, R.id.syncInfoOverlay, R.id.syncInfoText, R.id.syncRoleText);
        opens(MainActivity.class, extras("token", "t1", "playlist", "{\"main\":" + PROGRAMS + "}"), R.id.container);
        opens(MellenorActivity.class, extras("deviceCode", "ABC123XYZ9"),
                R.id.btnChannelTouping, R.id.btnCode1, R.id.btnCode9, R.id.btnDisplayCodeClear, R.id.btnDisplayCodeSubmit,
                R.id.btnLoginByDeviceCode, R.id.btnLoginByDisplayCode, R.id.btnLoginByQrcode, R.id.imageQrcode,
                R.id.txtAppNotice, R.id.txtClientVersion, R.id.txtDeviceCode, R.id.txtDisplayCode);
        opens(ToupingActivity.class, extras(),
                R.id.agentImageQrcode, R.id.btnChannelMellenor, R.id.txtAgentClientVersion, R.id.txtToupingHardwareNumber);
        opens(AgentActivity.class, extras("hardwareNumber", "HW1"),
                R.id.agentImageQrcode, R.id.txtAgentClientVersion, R.id.txtHardwareNumber);
    }
}
