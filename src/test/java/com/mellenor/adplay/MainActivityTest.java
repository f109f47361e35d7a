/*
 * Exercises MainActivity, the player started with token and playlist extras: the fragment order in
 * R.id.container, the marquee popup, messages pushed through StubServer's socket, the Back menu, a
 * reload while the next program is due, pause and resume, and the preload counter under two
 * threads. Two tests run ImageFragment and MarqueeTextView alone inside a plain FragmentActivity.
 * Storage permissions are granted in setUp. Private members (mText, mCoordinateX, the
 * ResourceLoadThread inner class and its PRELOAD_TASK_DONE field) are reached by reflection, so
 * renaming them breaks these tests.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONObject;

import com.mellenor.adplay.activity.LoginActivity;
import com.mellenor.adplay.activity.MainActivity;
import com.mellenor.adplay.activity.views.MarqueeTextView;
import com.mellenor.adplay.activity.views.fragments.ImageFragment;
import com.mellenor.adplay.activity.views.fragments.VideoFragment;
import com.mellenor.adplay.activity.views.fragments.sys.LoadingFragment;
import com.mellenor.adplay.components.listener.HandlerListener;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.start.AppRunner;
import com.mellenor.adplay.utils.SpUtil;

import adplaystub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The older player (MainActivity), started by its own intent with a token and a playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TOKEN = "demo-token-0001";
    /**
     * Two main programs, an image of 2000 ms (101) and a video (102), plus a marquee (105) at
     * speed 3 and size 20 whose text playsImageVideoAndMarquee reads back.
     */
    private static final String PLAYLIST = "{\"main\":["
            + "{\"type\":2,\"listType\":1,\"url\":\"media/img1.png\",\"showTime\":2000,\"resourceId\":101},"
            + "{\"type\":1,\"listType\":1,\"url\":\"media/video1.mp4\",\"showTime\":2000,\"resourceId\":102}],"
            + "\"marquee\":{\"type\":5,\"listType\":3,\"text\":\"旧版跑马灯\",\"showTime\":20000,\"hideTime\":0,"
            + "\"marqueeTextSize\":20,\"marqueeSpeed\":3,\"fontColor\":\"#FFFFFF\",\"bgColor\":\"#000000\",\"resourceId\":105}}";
    private StubServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        System.setProperty("adplay.stub.playMillis", "800");
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        server.stop();
    }

    private AppRunner play() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("token", TOKEN).putExtra("playlist", PLAYLIST);
        // Launched as the first test helper does, with 100 passed to AppRunner.launch.
        return AppRunner.launch(intent, 100);
    }

    @Test
    public void playsImageVideoAndMarquee() throws Exception {
        AppRunner runner = play();
        MainActivity main = (MainActivity) runner.current();
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 12000;
        // Samples every 50 ms for up to 12 s and records only changes of fragment class; it stops
        // at four, which covers loading, image, video and the list starting over with the image.
        while (seen.size() < 4 && System.currentTimeMillis() < end) {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            String name = shown == null ? "none" : shown.getClass().getSimpleName();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(name)) {
                seen.add(name);
                if (shown instanceof LoadingFragment) {
                    // While loading, the first text on screen must begin with the loading prefix.
                    assertTrue(runner.texts().toString(), runner.texts().get(0).startsWith("节目正在加载 ["));
                }
            }
            runner.run(50);
        }
        assertEquals("[LoadingFragment, ImageFragment, VideoFragment, ImageFragment]", seen.toString());
        // The marquee is shown in a PopupWindow, so it is found through the application's latest
        // popup.
        PopupWindow marquee = shadowOf(app).getLatestPopupWindow();
        assertTrue(marquee.isShowing());
        // MarqueeTextView draws its own text and keeps it only in mText
        Field text = MarqueeTextView.class.getDeclaredField("mText");
        text.setAccessible(true);
        assertEquals("旧版跑马灯", text.get(marquee.getContentView().findViewById(R.id.textMarquee)));
    }

    @Test
    public void socketMessageAndBackMenu() {
        AppRunner runner = play();
        // Waits for the player's socket on the server, then 1 s more before pushing.
        runner.runUntil(() -> server.isConnected(TOKEN), 10000);
        runner.run(1000);
        Activity main = runner.current();
        // A "SEND" event pushed for TOKEN must show up as an alert dialog with the same text.
        assertTrue(server.emit(TOKEN, "SEND", "8", "来自后台的消息"));
        assertTrue(runner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "来自后台的消息".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 10000));

        // Back: the menu; "change channel" forgets token and channel and relaunches the app
        SpUtil.set(app, "token", TOKEN);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[切换频道, 退出, 取消]", "[" + menu.getButton(AlertDialog.BUTTON_POSITIVE).getText() + ", "
                + menu.getButton(AlertDialog.BUTTON_NEUTRAL).getText() + ", " + menu.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 3 s for the relaunch to reach LoginActivity.
        runner.run(3000);
        assertEquals("", SpUtil.get(app, "token"));
        assertTrue(String.valueOf(runner.current()), runner.current() instanceof LoginActivity);
    }

    @Test
    public void reloadToShorterListWhileNextProgramIsDue() {
        AppRunner runner = play();
        MainActivity main = (MainActivity) runner.current();
        assertTrue(runner.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ImageFragment, 10000));
        // the first of two plays; a reload brings one program, and the next-program message is due before its preload ends
        JSONObject reply = new JSONObject();
        // Message 1401 with code 1 carries the new list as params; 1601 is sent right after it,
        // before the new program has loaded.
        reply.put("code", 1);
        reply.put("params", "{\"main\":[{\"type\":1,\"listType\":1,\"url\":\"media/video1.mp4\",\"showTime\":2000,\"resourceId\":102}]}");
        MellenorApplication.sendMessage(1401, 0, reply);
        MellenorApplication.sendMessage(1601);
        runner.run(300);
        // After 300 ms the container shows the single video of the new list.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof VideoFragment);
    }

    @Test
    public void preloadResultsFromSeveralThreadsAllCount() throws Exception {
        AppRunner runner = play();
        Program failed = new Program();
        failed.setPreloadCount(3); // out of retries: each result counts as done at once
        // 200000 results split into 100000 per thread; any increment lost between the threads
        // leaves the counter below total.
        int total = 200000;
        Class<?> type = Class.forName(MainActivity.class.getName() + "$ResourceLoadThread");
        // The inner class's constructor takes its MainActivity first, then a Context and the
        // program list.
        Constructor<?> create = type.getDeclaredConstructor(MainActivity.class, Context.class, List.class);
        create.setAccessible(true);
        // The list has total copies, so every result counted makes the done count equal the list
        // size.
        Object loader = create.newInstance(runner.current(), app, Collections.nCopies(total, failed));
        Method result = type.getMethod("loadResult", Program.class, boolean.class);
        result.setAccessible(true);
        Runnable half = () -> {
            try {
                for (int i = 0; i < total / 2; i++) {
                    result.invoke(loader, failed, false);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        };
        Thread other = new Thread(half);
        other.start();
        half.run();
        other.join();
        // Read after join, when both threads have finished.
        Field done = type.getDeclaredField("PRELOAD_TASK_DONE");
        done.setAccessible(true);
        assertEquals(total, done.getInt(loader));
    }

    @Test
    public void pauseAndResumeKeepOneSocketAndOneHeartbeat() {
        AppRunner runner = play();
        runner.runUntil(() -> server.isConnected(TOKEN), 10000);
        Activity main = runner.current();
        for (int i = 0; i < 2; i++) { // another app comes up and goes, twice
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        }
        // the heartbeat's first beat is 5 s after its timer starts
        runner.run(6500);
        // Two pauses and resumes must leave one connect with this token's login data and one
        // heartbeat beat, not one per resume.
        assertEquals(1, server.received("connect").stream().filter(c -> ("loginToken=" + TOKEN).equals(c.getString("data"))).count());
        assertEquals(1, server.received("THROB").size());
    }

    @Test
    public void imageFragmentShowsTheLatestImageAndAdvancesOnce() {
        final List<Integer> advances = new ArrayList<>();
        HandlerListener listener = msg -> advances.add(msg.what); // held here: the application keeps it weakly
        MellenorApplication.setOnHandlerListener(listener);
        AppRunner runner = AppRunner.launch(new Intent(app, FragmentActivity.class), 0);
        String img2 = "http://cdn.player.example/media/img2.png";
        // Starts with img1; loadImage before the fragment is added switches to img2 for 1000 ms,
        // and that change must survive the commit.
        ImageFragment fragment = ImageFragment.newInstance("http://cdn.player.example/media/img1.png", 0, false);
        // changed before it is added
        fragment.loadImage(img2, 1000, true);
        ((FragmentActivity) runner.current()).getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        assertEquals(img2, fragment.getImgUrl());
        // asked for again before its time is up
        fragment.loadImage(img2, 1000, true);
        // 2.5 s covers two 1 s periods, yet only one 1601 may arrive: asking again for the shown
        // image while it counts adds no advance.
        runner.run(2500);
        assertEquals("[1601]", advances.toString());
    }

    @Test
    public void marqueeTextSetBeforeAttachScrollsAtItsOwnSpeed() throws Exception {
        AppRunner runner = AppRunner.launch(new Intent(app, FragmentActivity.class), 0);
        MarqueeTextView marquee = new MarqueeTextView(runner.current(), null);
        // the text is set before the view is attached, as the marquee window does
        marquee.setText(String.join("", Collections.nCopies(100, "通知"))); // wider than the 60 px it moves
        runner.current().addContentView(marquee, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 60));
        // 1 s to start, then ten ticks of 3 px each 30 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 + 9 * 30));
        Field x = MarqueeTextView.class.getDeclaredField("mCoordinateX");
        x.setAccessible(true);
        assertEquals(-30f, x.getFloat(marquee), 0f);
    }

    private static List<String> shown(AppRunner runner, MainActivity main, int changes) {
        // Like the loop in playsImageVideoAndMarquee: records each change of fragment class every
        // 50 ms until changes names or 12 s.
        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 12000;
        while (seen.size() < changes && System.currentTimeMillis() < end) {
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
            String name = shown == null ? "none" : shown.getClass().getSimpleName();
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(name)) {
                seen.add(name);
            }
            runner.run(50);
        }
        return seen;
    }

    @Test
    public void resumePlaysTheListAgain() {
        AppRunner runner = play();
        MainActivity main = (MainActivity) runner.current();
        assertTrue(runner.runUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ImageFragment, 10000));
        // A pause and resume once the image is up makes the list start over from loading.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals("[LoadingFragment, ImageFragment, VideoFragment]", shown(runner, main, 3).toString());
    }

    @Test
    public void sameImageAgainAfterAnotherStillMovesOn() {
        // The image shows for 1000 ms; the video entry has no showTime.
        String image = "{\"type\":2,\"listType\":1,\"url\":\"media/img1.png\",\"showTime\":1000}";
        Intent intent = new Intent(app, MainActivity.class).putExtra("token", TOKEN)
                .putExtra("playlist", "{\"main\":[" + image + ",{\"type\":1,\"listType\":1,\"url\":\"media/video1.mp4\"}," + image + "]}");
        AppRunner runner = AppRunner.launch(intent, 100);
        // the last image is followed by the first, the same one: it stays shown and the video comes next
        assertEquals("[LoadingFragment, ImageFragment, VideoFragment, ImageFragment, VideoFragment]",
                shown(runner, (MainActivity) runner.current(), 5).toString());
    }
}
