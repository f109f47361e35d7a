/*
 * Runs the app's start flow against StubServer: LaunchActivity registers the device and then,
 * depending on the stored channel and token, moves to the QR login, a channel login screen, the
 * storage permission gate or the player, while a failed registration leads to ErrorDetailActivity.
 * setUp clears the cached device id, fixes ANDROID_ID and maps it to CODE in the server's data.
 * start() finishes every activity of the previous run before launching again, screen() waits for
 * an activity type and names the current one when it fails, and assertPlays checks the player's
 * extras and its socket.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellenor.adplay.activity.ErrorDetailActivity;
import com.mellenor.adplay.activity.LaunchActivity;
import com.mellenor.adplay.activity.LoginActivity;
import com.mellenor.adplay.activity.PermissionActivity;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.base.ActvityContainer;
import com.mellenor.adplay.activity.login.MellenorActivity;
import com.mellenor.adplay.activity.login.ToupingActivity;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.start.AppRunner;
import com.mellenor.adplay.utils.SpUtil;

import adplaystub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Launch, QR bind login and the storage permission gate, run from
 * LaunchActivity or the screen's own intent against the in-process stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchLoginTest {
    private static final String TOKEN = "demo-token-0001";
    /**
     * Ten characters; the login screen shows them grouped 3-3-4 as "ABC-123-XYZ9".
     */
    private static final String CODE = "ABC123XYZ9";
    private Application app;
    private StubServer server;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        System.setProperty("adplay.stub.playMillis", "800");
        app = RuntimeEnvironment.getApplication();
        // The id is static and set by registration; nulling it makes each test register afresh and
        // lets the failure test assert it stays null.
        Constants.DEVICE_UNIQUE_ID = null;
        // the stand-in hands this device the code ABC123XYZ9 at registration
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        server = StubServer.start();
        // The server's data map is changed while holding the server's lock.
        synchronized (server) {
            server.data().getJSONObject("devices").put("android-id-1", CODE);
        }
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        // Null after registrationFailureOpensErrorDetail has stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Finishes all tracked activities and runs 100 ms so they are gone before the next launch;
     * before the first start there is nothing to close.
     */
    private void close() {
        if (runner != null) {
            ActvityContainer.getInstance().finishAllActivity();
            runner.run(100);
        }
    }

    private void start(Intent intent) {
        close();
        runner = AppRunner.launch(intent, 0);
    }

    private void launch() {
        start(new Intent(app, LaunchActivity.class));
    }

    private Activity screen(Class<? extends Activity> type, long millis) {
        // On failure the message reads like "PlayActivity not reached, on" followed by the current
        // activity.
        boolean reached = runner.runUntil(() -> type.isInstance(runner.current()), millis);
        assertTrue(type.getSimpleName() + " not reached, on " + runner.current(), reached);
        return runner.current();
    }

    private void assertPlays(String token) {
        // Up to 15 s; the playlist extra must name media/img1.png, which the server's list
        // contains.
        Intent intent = screen(PlayActivity.class, 15000).getIntent();
        assertEquals(token, intent.getStringExtra("token"));
        assertTrue(intent.getStringExtra("playlist"), intent.getStringExtra("playlist").contains("media/img1.png"));
        // the player opens the app's socket
        assertTrue("socket not reached", runner.runUntil(() -> ((MellenorApplication) app).getSocket().connected(), 10000));
    }

    @Test
    public void launchRegistersAndShowsQrLoginWithDeviceCode() {
        launch();
        Activity login = screen(LoginActivity.class, 10000);
        // The registered code is both cached in Constants and passed to the login screen as
        // deviceUniqueId.
        assertEquals(CODE, Constants.DEVICE_UNIQUE_ID);
        assertEquals(CODE, login.getIntent().getStringExtra("deviceUniqueId"));
        assertTrue(runner.texts().toString(), runner.texts().contains("设备编号：ABC-123-XYZ9"));
        assertNotNull(((ImageView) login.findViewById(R.id.imageQrcode)).getDrawable());
        // Exactly one registration for one launch.
        assertEquals(1, server.received("register").size());
    }

    @Test
    public void storedChannelPicksItsLoginScreen() {
        // The stored CHANNEL picks the login screen; the second launch closes the first run, and
        // MellenorActivity gets the code as deviceCode.
        SpUtil.set(app, "CHANNEL", "TOUPING");
        launch();
        screen(ToupingActivity.class, 10000);
        SpUtil.set(app, "CHANNEL", "MELLENOR");
        launch();
        assertEquals(CODE, screen(MellenorActivity.class, 10000).getIntent().getStringExtra("deviceCode"));
    }

    @Test
    public void qrBindLogsInAndSavesTokenThenGateWithoutStoragePermission() {
        launch();
        screen(LoginActivity.class, 10000);
        // Binding CODE to TOKEN on the server lets the open login screen log in; without storage
        // permission it goes on to PermissionActivity.
        server.bind(CODE, TOKEN);
        Intent intent = screen(PermissionActivity.class, 10000).getIntent();
        // The token is saved under "token" and also handed to the gate together with the playlist.
        assertEquals(TOKEN, SpUtil.get(app, "token"));
        assertEquals(TOKEN, intent.getStringExtra("token"));
        assertTrue(intent.getStringExtra("playlist").contains("media/img1.png"));
    }

    @Test
    public void storedTokenLogsInSilentlyOrIsClearedWhenInvalid() {
        // The server rejects this token, so the app must clear it to "" and fall back to the QR
        // login.
        SpUtil.set(app, "token", "expired-token");
        launch();
        assertTrue("token cleared not reached", runner.runUntil(() -> "".equals(SpUtil.get(app, "token")), 10000));
        runner.runUntil(() -> runner.current() instanceof LoginActivity
                && ((ImageView) runner.current().findViewById(R.id.imageQrcode)).getDrawable() != null, 5000);
        assertTrue(runner.current() instanceof LoginActivity);
        assertNotNull(((ImageView) runner.current().findViewById(R.id.imageQrcode)).getDrawable());

        // With permission granted and a valid token the launch goes straight to the player with a
        // success toast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SpUtil.set(app, "token", TOKEN);
        launch();
        assertPlays(TOKEN);
        assertTrue(ShadowToast.showedToast("登录成功"));
    }

    @Test
    public void customerServiceAndExitDialogsOpen() {
        launch();
        Activity login = screen(LoginActivity.class, 10000);
        // The customer service dialog shows R.string.menu_kefu; its positive button closes it.
        login.findViewById(R.id.btnKefu).performClick();
        AlertDialog kefu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.menu_kefu), shadowOf(kefu).getMessage().toString());
        kefu.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.run(100);

        // Back on the login screen asks to exit; the neutral button finishes the activity.
        login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.menu_next), shadowOf(exit).getMessage().toString());
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        runner.run(100);
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyDeviceCodeShowsToastAndRestarts() {
        // An empty code shows a toast and restarts into a new LoginActivity carrying CODE; the
        // single register call is that restart's registration.
        start(new Intent(app, LoginActivity.class).putExtra("deviceUniqueId", ""));
        assertTrue("restart to login not reached", runner.runUntil(() -> runner.current() instanceof LoginActivity
                && CODE.equals(runner.current().getIntent().getStringExtra("deviceUniqueId")), 5000));
        assertTrue(ShadowToast.showedToast("设备编号参数错误"));
        assertEquals(1, server.received("register").size());
    }

    @Test
    public void registrationFailureOpensErrorDetail() {
        // Stopped and set to null so registration fails and tearDown skips the stop.
        server.stop();
        server = null;
        launch();
        TextView log = screen(ErrorDetailActivity.class, 10000).findViewById(R.id.tv_error_log);
        assertTrue(log.getText().toString(), log.getText().toString().startsWith("设备注册失败"));
        assertNull(Constants.DEVICE_UNIQUE_ID);
    }

    /** Clicks the gate's dialog, then answers the permission request as the system would. */
    private void answerPermission(int result) {
        // The gate is taken before the click, since the click may change the current activity.
        Activity gate = runner.current();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runner.run(100);
        ShadowActivity.PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow as well makes later permission checks agree with the reported
            // result.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        }
        // The same result is reported for two permissions.
        gate.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result, result});
        runner.run(200);
    }

    @Test
    public void permissionGateGoesOnToPlayGrantedOrDeclinedTwice() {
        // The gate is started directly with a token and a one-image playlist.
        Intent gate = new Intent(app, PermissionActivity.class).putExtra("token", TOKEN)
                .putExtra("playlist", "{\"main\":[{\"type\":2,\"url\":\"media/img1.png\",\"showTime\":3000}]}");
        start(gate);
        // Declined once, the gate asks again; its negative button goes on to the player without
        // permission.
        answerPermission(PackageManager.PERMISSION_DENIED);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(again).getMessage()).contains("是否重新授权"));
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertPlays(TOKEN);

        // Second run: granted at once, then the player.
        start(gate);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertPlays(TOKEN);
    }

    @Test
    public void setNotExitsWritesOnlyAMissingKey() {
        // The second call finds the key already present and leaves "first" in place.
        SpUtil.setNotExits(app, "notExitsKey", "first");
        SpUtil.setNotExits(app, "notExitsKey", "second");
        assertEquals("first", SpUtil.get(app, "notExitsKey"));
    }
}
