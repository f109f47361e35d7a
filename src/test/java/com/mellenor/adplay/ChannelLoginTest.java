/*
 * Robolectric tests that start a local stub server, launch the app through AppRunner, drive the
 * login screens by clicking views, and then check the stored token and the PlayActivity intent.
 * Most tests choose the login screen by writing the CHANNEL preference before launching
 * LaunchActivity; the agent test starts AgentActivity directly with a hardware number. The
 * SocketIO tests wait until the server sees the device connected, pause and resume the screen,
 * wait for the reconnect, and only then have the server emit the bind event. setUp starts the
 * server for each test, and tearDown closes every runner and stops the server.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.mellenor.adplay.activity.LaunchActivity;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.login.AgentActivity;
import com.mellenor.adplay.activity.login.MellenorActivity;
import com.mellenor.adplay.activity.login.ToupingActivity;
import com.mellenor.adplay.start.AppRunner;
import com.mellenor.adplay.utils.DeviceUtil;
import com.mellenor.adplay.utils.SpUtil;

import adplaystub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The channel login screens (MellenorActivity, ToupingActivity, AgentActivity) against the stand-in
 * server, each started as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelLoginTest {
    /**
     * Token used for bindings and bind events, and expected back as the stored and passed-on
     * token.
     */
    private static final String TOKEN = "demo-token-0001";
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("adplay.stub.playMillis", "800");
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        server.stop();
    }

    private AppRunner launch(String channel, Class<? extends Activity> screen) {
        // The channel preference decides which login screen LaunchActivity opens, which the wait
        // below checks.
        SpUtil.set(app, "CHANNEL", channel);
        AppRunner runner = AppRunner.launch(new Intent(app, LaunchActivity.class), 100);
        // Polls until the current activity is the expected screen, failing after 10 s.
        assertTrue("timed out: " + screen.getSimpleName(), runner.runUntil(() -> screen.isInstance(runner.current()), 10000));
        return runner;
    }

    private void connected(AppRunner runner, String deviceCode) {
        assertTrue("timed out: socket of " + deviceCode, runner.runUntil(() -> server.isConnected(deviceCode), 10000));
        // One more second of run time after the server reports the connection, before the test
        // goes on.
        runner.run(1000);
    }

    private static void press(Activity activity, int... ids) {
        for (int id : ids) {
            // performClick runs the click listener at once, so digits are entered in the order the
            // ids are given.
            activity.findViewById(id).performClick();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void opensPlay(AppRunner runner, String token) {
        assertTrue("timed out: PlayActivity", runner.runUntil(() -> runner.current() instanceof PlayActivity, 10000));
        // The token must be both saved under "token" and passed as an intent extra, and the
        // playlist extra must contain a "main" key.
        assertEquals(token, SpUtil.get(app, "token"));
        assertEquals(token, runner.current().getIntent().getStringExtra("token"));
        assertTrue(runner.current().getIntent().getStringExtra("playlist").contains("\"main\""));
    }

    @Test
    public void mellenorBindsByDisplayCode() {
        AppRunner runner = launch("MELLENOR", MellenorActivity.class);
        Activity screen = runner.current();
        // Waits for the QR image to be set before switching tabs and entering the code.
        assertTrue("timed out: QR image", runner.runUntil(() -> ((ImageView) screen.findViewById(R.id.imageQrcode)).getDrawable() != null, 10000));
        // Opens the display-code tab, types 1 to 6 and submits.
        press(screen, R.id.btnLoginByDisplayCode, R.id.btnCode1, R.id.btnCode2, R.id.btnCode3, R.id.btnCode4,
                R.id.btnCode5, R.id.btnCode6, R.id.btnDisplayCodeSubmit);
        opensPlay(runner, TOKEN);
    }

    @Test
    public void tabsAndDisplayCodeKeypad() {
        AppRunner runner = launch("MELLENOR", MellenorActivity.class);
        Activity screen = runner.current();
        press(screen, R.id.btnLoginByDisplayCode);
        assertEquals(View.GONE, screen.findViewById(R.id.loginQrcode).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginDisplayCode).getVisibility());
        // at most six digits; clear removes the last; fewer than six shows the toast and sends nothing
        press(screen, R.id.btnCode1, R.id.btnCode2, R.id.btnCode3, R.id.btnCode4, R.id.btnCode5, R.id.btnCode6, R.id.btnCode7);
        // The seventh digit is ignored.
        assertEquals("123456", text(screen, R.id.txtDisplayCode));
        press(screen, R.id.btnDisplayCodeClear);
        assertEquals("12345", text(screen, R.id.txtDisplayCode));
        press(screen, R.id.btnDisplayCodeSubmit);
        // Gives any request time to happen, so the checks below can show none was sent.
        runner.run(1500);
        assertEquals("展示码由6位数字组成，请确认输入是否正确", ShadowToast.getTextOfLatestToast());
        // No binding is recorded on the stub server for this device's ID.
        assertFalse(server.data().getJSONObject("bindings").containsKey(DeviceUtil.getDeviceId(app)));
        assertTrue(runner.current() instanceof MellenorActivity);
    }

    /** As a dialog over the screen does (the permission request of a first start): pause, then resume. */
    private static void pauseAndResume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    @Test
    public void toupingBindsOverSocketIoAlsoAfterPauseAndResume() {
        AppRunner runner = launch("TOUPING", ToupingActivity.class);
        // The Touping screen uses the device ID as its hardware code.
        String hwCode = DeviceUtil.getDeviceId(app);
        // what scanning the QR code does, then the server pushes the bound hardware code
        server.bind(hwCode, TOKEN);
        connected(runner, hwCode);
        pauseAndResume(runner.current());
        // the QR refresh is timed again
        assertTrue(MellenorApplication.getHandler().hasMessages(2201));
        runner.run(1000);
        // Waits for the socket to be connected again after the resume, before the bind event is
        // sent.
        connected(runner, hwCode);
        assertTrue(server.emit(hwCode, "TOUPING", "2", hwCode));
        // For Touping the expected token is the hardware code from the event, not TOKEN.
        opensPlay(runner, hwCode);
    }

    @Test
    public void agentBindsOverSocketIoAlsoAfterPauseAndResume() {
        // Started directly with the hardware number extra instead of through LaunchActivity.
        Intent intent = new Intent(app, AgentActivity.class).putExtra("hardwareNumber", "HW-AGENT-1");
        AppRunner runner = AppRunner.launch(intent, 100);
        connected(runner, "HW-AGENT-1");
        pauseAndResume(runner.current());
        runner.run(1000);
        connected(runner, "HW-AGENT-1");
        // The bind event carries TOKEN, which must become the stored token.
        assertTrue(server.emit("HW-AGENT-1", "BIND", "2", TOKEN));
        opensPlay(runner, TOKEN);
    }

    @Test
    public void channelButtonsSwitchAndRelaunch() {
        AppRunner runner = launch("MELLENOR", MellenorActivity.class);
        // The channel is saved as soon as the button is clicked; the wait below then checks that
        // the app relaunches into that channel's screen.
        press(runner.current(), R.id.btnChannelTouping);
        assertEquals("TOUPING", SpUtil.get(app, "CHANNEL"));
        assertTrue("timed out: ToupingActivity", runner.runUntil(() -> runner.current() instanceof ToupingActivity, 10000));
        press(runner.current(), R.id.btnChannelMellenor);
        assertEquals("MELLENOR", SpUtil.get(app, "CHANNEL"));
        assertTrue("timed out: MellenorActivity", runner.runUntil(() -> runner.current() instanceof MellenorActivity, 10000));
    }
}
