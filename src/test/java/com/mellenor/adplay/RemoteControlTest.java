/*
 * Checks that commands the StubServer emits over a screen's socket reach a running PlayActivity,
 * and checks RemoteCommandDispatcher's rules on their own. The end-to-end tests start PlayActivity
 * for TOKEN through playing(), then call send(). send() emits a SEND command and waits until
 * ShadowLog holds one more matching "dispatch type=... param=..." line than before, so each step
 * acts on a command the app really dispatched. The effects are then read from SpUtil, views,
 * dialogs, alarms and the requests the server received. The dispatcher test uses dynamic-proxy
 * hosts that record each call.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.mellenor.adplay.activity.LaunchActivity;
import com.mellenor.adplay.activity.LoginActivity;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.components.remote.RemoteCommandDispatcher;
import com.mellenor.adplay.components.remote.RemoteCommandHost;
import com.mellenor.adplay.start.AppRunner;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.SpUtil;

import adplaystub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Commands from the stand-in server reach the playing screen; the dispatcher's rules. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private static final String TOKEN = "demo-token-0001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The property is set before StubServer.start so the server sees it.
        System.setProperty("adplay.stub.playMillis", "800");
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        // LogUtil's debug sending, which command 4 turns on, is turned off after every test, so no
        // later test starts with it on.
        LogUtil.disableSendDebugInfo();
        server.stop();
    }

    private static MellenorApplication app() {
        return (MellenorApplication) RuntimeEnvironment.getApplication();
    }

    /** PlayActivity of TOKEN, run until its socket is connected and it plays. */
    private AppRunner playing() {
        // The token extra names the socket the server addresses by TOKEN. After connecting, the
        // runner plays 1000 ms more so a command arrives during playback.
        AppRunner runner = AppRunner.launch(new Intent(app(), PlayActivity.class).putExtra("token", TOKEN), 300);
        assertTrue(runner.runUntil(() -> server.isConnected(TOKEN), 10000));
        runner.run(1000);
        return runner;
    }

    /**
     * Counts matching dispatch lines before emitting, so a command identical to an earlier one is
     * still noticed once the count grows. It waits up to 15000 ms, then runs 800 ms more for the
     * command's effects. It returns the runner so calls can chain, as in send(...).run(500).
     */
    static AppRunner send(StubServer server, AppRunner runner, String type, String param) {
        String dispatched = "dispatch type=" + type + " param=" + param;
        int before = count(dispatched);
        // If emit fails the wait below could only time out, so the failure is reported here.
        assertTrue(server.emit(TOKEN, "SEND", type, param));
        assertTrue(runner.runUntil(() -> count(dispatched) > before, 15000));
        runner.run(800);
        return runner;
    }

    static boolean logged(String text) {
        return count(text) > 0;
    }

    /**
     * Counts every ShadowLog entry, at any tag and level, whose message contains the text;
     * logged() is simply count > 0.
     */
    private static int count(String text) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void commandsReachThePlayingScreen() {
        AppRunner runner = playing();
        PlayActivity play = (PlayActivity) runner.current();

        // reload plays the playlist the server holds now: its play log reaches the server
        server.setPlaylist(TOKEN, "{\"main\":[{\"type\":2,\"listType\":1,\"url\":\"media/img1.png\",\"showTime\":5000,\"resourceId\":7}]}");
        send(server, runner, "1", "");
        assertTrue(runner.runUntil(() -> server.received("ADLOG").toString().contains("\"resourceId\":7"), 10000));

        // Command 12 with param "2" stores the orientation setting as "2" and turns the play
        // container's RotateLayout to 270 degrees.
        send(server, runner, "12", "2");
        assertEquals("2", SpUtil.get(app(), Constants.SCREEN_ORIENTATION_SETTING));
        assertEquals(270, ((RotateLayout) play.findViewById(R.id.playContainer)).getAngle());

        // Command 8 shows its param as the message of an alert dialog.
        send(server, runner, "8", "远程消息");
        assertEquals("远程消息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Command 14 makes the app upload its logs as an ANDROID_LOGS request that carries the
        // token.
        send(server, runner, "14", "");
        assertEquals(TOKEN, server.received("ANDROID_LOGS").get(0).getJSONObject("data").getString("Token"));

        // An unknown type is logged as ignored; the final check shows the screen is still running.
        send(server, runner, "99", "x");
        assertTrue(logged("RemoteCommand ignored type=99 param=x"));

        // the heartbeat goes out 5 s after the start
        runner.run(4000);
        assertEquals(TOKEN, server.received("THROB").get(0).getJSONObject("data").getString("authToken"));
        // The same PlayActivity instance must still be current and not finishing after every
        // command above.
        assertTrue(play == runner.current() && !play.isFinishing());
    }

    @Test
    public void debugLogsReachTheServerUntilTurnedOff() {
        // Command 4 turns debug sending on, so the later dispatch line "type=99 param=on" itself
        // reaches the server in an ANDROID_LOGS request.
        AppRunner runner = send(server, playing(), "4", "");
        send(server, runner, "99", "on");
        assertTrue(server.received("ANDROID_LOGS").toString().contains("type=99 param=on"));

        send(server, runner, "5", "").run(500);
        int count = server.received("ANDROID_LOGS").size();
        // Command 5 turned sending off, and 500 ms was allowed for any pending upload, so the
        // "off" command must add no ANDROID_LOGS request.
        send(server, runner, "99", "off");
        assertEquals(count, server.received("ANDROID_LOGS").size());
    }

    @Test
    public void unbindClearsTheTokenAndANewBindIsCommandedByItsToken() {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppRunner runner = playing();
        PlayActivity play = (PlayActivity) runner.current();
        // Token and orientation are stored first so the test can see command 3 clear both to empty
        // strings.
        SpUtil.set(app(), SpUtil.TOKEN, TOKEN);
        SpUtil.set(app(), Constants.SCREEN_ORIENTATION_SETTING, "3");
        send(server, runner, "3", "");
        assertEquals("", SpUtil.get(app(), SpUtil.TOKEN));
        assertEquals("", SpUtil.get(app(), Constants.SCREEN_ORIENTATION_SETTING));
        // After unbinding, the playing screen is destroyed and the relaunched app, with no token
        // stored, must reach LoginActivity.
        assertTrue(play.isDestroyed());
        // the relaunched app registers the screen again
        assertTrue(runner.runUntil(() -> runner.current() instanceof LoginActivity, 10000));

        // the same screen bound to another account is commanded, and kept online, by the new token
        server.bind(Constants.DEVICE_UNIQUE_ID, "demo-token-0002");
        assertTrue(runner.runUntil(() -> server.isConnected("demo-token-0002"), 15000));
        assertTrue(server.emit("demo-token-0002", "SEND", "8", "新账号"));
        assertTrue(runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "新账号".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 10000));
        assertTrue(runner.runUntil(() -> server.received("THROB").toString().contains("demo-token-0002"), 10000));
    }

    @Test
    public void exitAndRestartFinishTheScreen() {
        // Command 10 ends the screen and schedules no alarm. Command 13 also ends it but schedules
        // an alarm whose intent opens LaunchActivity.
        assertNull(send(server, playing(), "10", "").current());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        assertNull(alarms.getNextScheduledAlarm());

        assertNull(send(server, playing(), "13", "").current());
        Intent launch = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
    }

    /** A host that records each call it receives. */
    private static RemoteCommandHost host(List<String> calls) {
        // Each interface call is recorded as its method name followed by the argument list, or by
        // the bare name when there are no arguments, and returns null.
        return (RemoteCommandHost) Proxy.newProxyInstance(RemoteCommandHost.class.getClassLoader(), new Class<?>[]{RemoteCommandHost.class},
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.asList(args)));
                    return null;
                });
    }

    @Test
    public void dispatcherMapsTypesToTheRegisteredHost() {
        RemoteCommandDispatcher dispatcher = new RemoteCommandDispatcher();
        List<String> firstCalls = new ArrayList<>();
        List<String> calls = new ArrayList<>();
        RemoteCommandHost first = host(firstCalls);
        RemoteCommandHost second = host(calls);
        // Registering second replaces first, which therefore must receive no calls at all.
        dispatcher.registerHost(first);
        dispatcher.registerHost(second);
        // The array holds type and param in pairs. Types 1, 12, 8 and 14 map to reload, rotation,
        // message and check; 2 and 6 go to onRemoteUnhandled with both values. The orientation "4"
        // is stored by the dispatcher itself, since the proxy host does nothing.
        String[] commands = {"1", "r", "12", "4", "8", "m", "14", "", "2", "p", "6", "q"};
        for (int i = 0; i < commands.length; i += 2) {
            dispatcher.dispatch(app(), commands[i], commands[i + 1]);
        }
        // Host calls reach the hosts through the main looper, so it is idled before the recorded
        // calls are compared, in dispatch order.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(firstCalls.isEmpty());
        assertEquals("[onRemoteReload[r], onRemoteRotation[4], onRemoteMessage[m], onRemoteCheck, onRemoteUnhandled[2, p], "
                + "onRemoteUnhandled[6, q]]", calls.toString());
        assertEquals("4", SpUtil.get(app(), Constants.SCREEN_ORIENTATION_SETTING));

        // only the registered host unregisters; without one a command is logged and dropped
        dispatcher.unregisterHost(first);
        dispatcher.dispatch(app(), "8", "still");
        shadowOf(Looper.getMainLooper()).idle();
        dispatcher.unregisterHost(second);
        dispatcher.dispatch(app(), "8", "dropped");
        shadowOf(Looper.getMainLooper()).idle();
        // The last recorded call is the "still" message. That shows unregistering first left
        // second in place, and that "dropped" never reached second.
        assertEquals("onRemoteMessage[still]", calls.get(calls.size() - 1));
        assertTrue(logged("no remote command host, type=8 param=dropped"));
    }
}
