/*
 * Drives ConfigActivity through AppRunner, opened with the TOKEN extra, and checks that each
 * settings button updates ConfigUtil and the label beside it, that changed values are posted to
 * StubServer as playConfig entries, that unbinding posts the token, clears the stored token and
 * orientation and relaunches into registration, and that a failed sync shows a toast but keeps the
 * local value. Each test gets its own StubServer and starts with video and image full screen reset
 * to 0. tearDown closes every runner first and then stops the server. The helpers open the screen
 * with a chosen image show time, click buttons by id, read label text and collect what the server
 * received.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.mellenor.adplay.activity.ConfigActivity;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.start.AppRunner;
import com.mellenor.adplay.utils.ConfigUtil;
import com.mellenor.adplay.utils.SpUtil;

import adplaystub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Settings: ConfigActivity as the play menu opens it, with extra TOKEN. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * Sent as the TOKEN extra and, in the first test, stored in SpUtil; the unbind request must
     * carry this same value as authToken.
     */
    private static final String TOKEN = "demo-token-0001";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // One server per test; failedSyncShowsToastAndBackRestarts replaces it midway, so tearDown
        // stops whichever instance the field holds at the end.
        server = StubServer.start();
        // Both flags start at 0, so the full-screen values asserted after the "2" buttons are
        // clicked can only come from those clicks.
        ConfigUtil.setCfgVideoFullScreen(0);
        ConfigUtil.setCfgImageFullScreen(0);
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        server.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The show time is set before launch so the screen starts from it: open(4000) followed by two
     * btnCfgTime2 clicks ends at "3 秒".
     */
    private static AppRunner open(int imageShowTime) {
        ConfigUtil.setCfgImageShowTime(imageShowTime);
        return AppRunner.launch(new Intent(app(), ConfigActivity.class).putExtra("TOKEN", TOKEN), 100);
    }

    /**
     * Each click is followed by 50 ms of running, so the work posted by one click is done before
     * the next button is pressed.
     */
    private static void click(AppRunner runner, int... ids) {
        for (int id : ids) {
            runner.current().findViewById(id).performClick();
            runner.run(50);
        }
    }

    private static String text(AppRunner runner, int id) {
        return ((TextView) runner.current().findViewById(id)).getText().toString();
    }

    /** What clientUpdateScreenPlayConfig received, as name=value, once count entries are there. */
    private List<String> synced(AppRunner runner, int count) {
        // The wait's result is ignored; callers check the size or the exact list themselves, so a
        // short list fails there with its contents.
        runner.runUntil(() -> server.received("playConfig").size() >= count, 10000);
        List<String> values = new ArrayList<>();
        for (JSONObject entry : server.received("playConfig")) {
            // Each received entry has a data object; its configName and value are joined, for
            // example "cfgImageShowTime=11000".
            values.add(entry.getJSONObject("data").getString("configName") + "=" + entry.getJSONObject("data").getString("value"));
        }
        return values;
    }

    @Test
    public void settingsChangeAndSyncThenUnbindRelaunches() {
        // The stored token and orientation "2" are the values the unbind path must clear; both are
        // asserted empty at the end.
        SpUtil.set(app(), SpUtil.TOKEN, TOKEN);
        SpUtil.set(app(), Constants.SCREEN_ORIENTATION_SETTING, "2");
        // Starting at 10000 ms, a single btnCfgTime1 click raises the time by 1 s to 11000.
        AppRunner runner = open(10000);
        ConfigActivity config = (ConfigActivity) runner.current();

        // The player buttons are checked only through isTxPlayer and the label; the three synced
        // entries expected below come from the video, image and time clicks.
        click(runner, R.id.btnCfgPlayer2);
        assertFalse(ConfigUtil.isTxPlayer(app()));
        assertEquals("播放器(备)", text(runner, R.id.txtCfgPlayer));
        click(runner, R.id.btnCfgPlayer1);
        assertTrue(ConfigUtil.isTxPlayer(app()));
        click(runner, R.id.btnCfgVideo2, R.id.btnCfgImage2, R.id.btnCfgTime1);
        assertTrue(ConfigUtil.isVideoFullScreen() && ConfigUtil.isImageFullScreen());
        assertEquals(11000, ConfigUtil.getImageShowTime());
        assertEquals("全屏 全屏 11 秒", text(runner, R.id.txtCfgVideo) + " " + text(runner, R.id.txtCfgImage) + " " + text(runner, R.id.txtCfgTime));
        // Waits for three entries; containsAll leaves their order unchecked, and the size check
        // rules out extra entries that had already arrived.
        List<String> values = synced(runner, 3);
        assertEquals(3, values.size());
        assertTrue(values.toString(), values.containsAll(List.of("cfgVideoFullScreen=1", "cfgImageFullScreen=1", "cfgImageShowTime=11000")));

        // The confirm dialog's neutral button carries out the unbind.
        click(runner, R.id.btnCfgUnbind);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // When unbind reaches the server the token is still stored, so the local clearing comes
        // after the server call, not before it.
        assertTrue(runner.runUntil(() -> !server.received("unbind").isEmpty(), 2500));
        assertEquals(TOKEN, server.received("unbind").get(0).getJSONObject("data").getString("authToken"));
        assertEquals(TOKEN, SpUtil.get(app(), SpUtil.TOKEN));
        // The screen closing and a new register arriving together mark the relaunch; only then are
        // the token and orientation expected to be empty.
        assertTrue(runner.runUntil(() -> config.isDestroyed() && !server.received("register").isEmpty(), 10000));
        assertEquals("", SpUtil.get(app(), SpUtil.TOKEN));
        assertEquals("", SpUtil.get(app(), Constants.SCREEN_ORIENTATION_SETTING));
        assertTrue(config.isDestroyed());
        assertFalse(server.received("register").isEmpty());
    }

    @Test
    public void imageTimeStaysWithin3To60Seconds() {
        // 4000 minus 1 s gives 3000; a second decrement stays at 3000, the lower bound.
        AppRunner runner = open(4000);
        click(runner, R.id.btnCfgTime2, R.id.btnCfgTime2);
        assertEquals("3 秒", text(runner, R.id.txtCfgTime));
        // A new runner starting at 59000: the first increment gives 60000 and the second stays at
        // the 60000 upper bound.
        runner = open(59000);
        click(runner, R.id.btnCfgTime1, R.id.btnCfgTime1);
        assertEquals("60 秒", text(runner, R.id.txtCfgTime));
        assertEquals(60000, ConfigUtil.getImageShowTime());
        // Four clicks must leave exactly two entries, one for the final value of each run; the
        // extra 500 ms gives any further entry time to arrive and break the exact match.
        runner.run(500);
        assertEquals("[cfgImageShowTime=3000, cfgImageShowTime=60000]", synced(runner, 2).toString());
    }

    @Test
    public void failedSyncShowsToastAndBackRestarts() throws Exception {
        AppRunner runner = open(10000);
        // With the server down before the click, the playConfig post can only fail.
        server.stop();
        click(runner, R.id.btnCfgVideo2);
        runner.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("设置同步失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        // The local setting stays changed even though the sync failed.
        assertTrue(ConfigUtil.isVideoFullScreen());
        // A fresh server receives the relaunch's registration; assigning it to the field lets
        // tearDown stop this instance.
        server = StubServer.start();

        runner.current().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // the relaunched app registers again with the new server
        runner.runUntil(() -> !server.received("register").isEmpty(), 10000);
        // Exactly one registration reaches the new server after Back.
        assertEquals(1, server.received("register").size());
    }
}
