/*
 * Runs Robolectric tests against a StubServer that is started before each test and stopped after
 * it, once AppRunner has closed every screen it launched. Each test launches a screen with
 * AppRunner.launch and polls with runUntil until the joined screen texts show an expected string
 * or 10000 ms pass. It then asserts on those texts, on the current activity and on the requests
 * the server received. The crash test swaps in a Process shadow that records the pid it was asked
 * to kill in the shared static killedPid, which the test reads after the crashing thread has
 * ended.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.mellenor.adplay.activity.ErrorDetailActivity;
import com.mellenor.adplay.activity.LaunchActivity;
import com.mellenor.adplay.activity.PolicyActivity;
import com.mellenor.adplay.start.AppRunner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;

import adplaystub.StubServer;

/** The policy screen, the error detail screen that LaunchActivity opens when registration fails, and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class PolicyAndErrorTest {
    private StubServer server;
    /**
     * It is static because the shadow method that writes it is static. It is volatile because the
     * crashing thread writes it and the test thread reads it after join.
     */
    private static volatile int killedPid;

    /** The handler ends with killProcess, then System.exit: throwing here keeps the test JVM alive. */
    @Implements(Process.class)
    public static class ProcessKeptAlive extends ShadowProcess {
        @Implementation
        protected static void killProcess(int pid) {
            killedPid = pid;
            // The pid is stored before throwing, so the test can compare it even though the call
            // never completes.
            throw new IllegalStateException("killProcess");
        }
    }

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, so counts such as exactly one register request count only
        // that test's traffic.
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        // failedRequestsShowTheirError stops the server itself and sets the field to null, which
        // this check allows for.
        if (server != null) {
            server.stop();
        }
    }

    private static Intent intent(Class<?> type) {
        return new Intent(RuntimeEnvironment.getApplication(), type);
    }

    /**
     * Joins every text the runner reports with newlines, so one contains() can match text spread
     * over several views. A title, an empty text and the article show up as "title\n\narticle" in
     * the policy assertion.
     */
    private static String joined(AppRunner runner) {
        return String.join("\n", runner.texts());
    }

    @Test
    public void policyShowsTheArticleAndBackRelaunches() {
        AppRunner runner = AppRunner.launch(intent(PolicyActivity.class), 0);
        // The wait's result is ignored because the assertTrue below prints the whole joined text
        // if the article never arrived.
        runner.runUntil(() -> joined(runner).contains("本应用仅收集播放所需的设备信息。"), 10000);
        assertTrue(joined(runner), joined(runner).contains("隐私政策\n\n本应用仅收集播放所需的设备信息。"));

        // BACK goes straight to the current activity's onKeyDown; the screen is expected to
        // relaunch the app from LaunchActivity.
        runner.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both parts must hold, a single register request and a screen other than PolicyActivity,
        // so the wait ends only once the relaunch has registered and moved on.
        assertTrue(runner.runUntil(() -> server.received("register").size() == 1 && !(runner.current() instanceof PolicyActivity), 10000));
        // the launch intent opened LaunchActivity, which registered and went on to the login screen
        assertEquals(1, server.received("register").size());
        assertFalse(runner.current() instanceof PolicyActivity);
    }

    @Test
    public void failedRequestsShowTheirError() {
        // With no server every request fails with a refused connection, and tearDown skips the
        // stop because the field is null.
        server.stop();
        server = null;
        // the installer grants the normal permissions of the manifest; Robolectric leaves that to the test
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        AppRunner policy = AppRunner.launch(intent(PolicyActivity.class), 0);
        // With the article's request failing, the policy screen must show its load-failure message
        // in place of the article.
        policy.runUntil(() -> policy.texts().contains("读取内容失败,请检查网络后再试"), 10000);
        assertTrue(joined(policy), policy.texts().contains("读取内容失败,请检查网络后再试"));

        // registration fails: LaunchActivity opens ErrorDetailActivity with the error, the checks and the GET
        AppRunner launch = AppRunner.launch(intent(LaunchActivity.class), 0);
        // The error screen puts ": Exception: " before the GET's result, matching the "Exception:
        // " text sendGetRequest returns, so this wait ends only once that GET has finished.
        launch.runUntil(() -> joined(launch).contains(": Exception: "), 10000);
        assertTrue(launch.current() instanceof ErrorDetailActivity);
        String text = joined(launch);
        assertTrue(text, text.startsWith("设备注册失败: "));
        // Both check lines read true because the permissions were granted above.
        assertTrue(text, text.contains("权限:true") && text.contains("网络:true") && text.contains("http start"));
        assertTrue(text, text.contains(": Exception: Connection refused"));
    }

    @Test
    public void sendGetRequestGivesBodyErrorCodeOrException() throws Exception {
        // Three outcomes: a reachable URL gives the body unchanged, an HTTP error gives "Error: "
        // plus the status code, and a failed connect gives "Exception: " plus the message. Nothing
        // listens on loopback port 1.
        assertEquals("{\"code\":0,\"msg\":\"缺少设备标识 deviceId\"}",
                ErrorDetailActivity.sendGetRequest("https://www.server.example/mapi/client/initV2"));
        assertEquals("Error: 404", ErrorDetailActivity.sendGetRequest("http://cdn.media.example/media/missing.mp4"));
        assertEquals("Exception: Connection refused", ErrorDetailActivity.sendGetRequest("http://127.0.0.1:1/"));
    }

    @Test
    @Config(shadows = ProcessKeptAlive.class)
    public void crashHandlerReportsTheCrashAndSchedulesTheRestart() throws Exception {
        // The exception is thrown on a separate named thread, so it reaches the app's default
        // crash handler while the test thread waits in join.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("crash for the handler");
            }
        }, "crashing");
        thread.start();
        // join waits at most 10000 ms, and every assertion below assumes the handler has finished
        // by then.
        thread.join(10000);

        assertEquals(Process.myPid(), killedPid);
        List<JSONObject> crashes = server.received("appCrash");
        assertEquals(1, crashes.size());
        // The report's data object carries the stack trace under CrashLog. It must begin with the
        // exception's toString, followed by a frame from this class's anonymous Runnable.
        String log = crashes.get(0).getJSONObject("data").getString("CrashLog");
        assertTrue(log, log.startsWith("java.lang.IllegalStateException: crash for the handler\n\tat com.mellenor.adplay.PolicyAndErrorTest"));

        AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // The handler is expected to have scheduled an ELAPSED_REALTIME alarm no more than 500 ms
        // ahead.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() - SystemClock.elapsedRealtime() <= 500);
        // The alarm's PendingIntent is unwrapped through its shadow. It must open LaunchActivity
        // with exactly NEW_TASK and CLEAR_TASK and no other flags.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
