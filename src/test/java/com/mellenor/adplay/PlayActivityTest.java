/*
 * Drives PlayActivity under Robolectric against a StubServer that is restarted for each test with
 * a 500 ms play time. Each test launches the activity through play with a fixed token and a
 * playlist JSON, advances time through AppRunner, then checks views, private fields read by
 * reflection and the requests the server recorded under cdn, ADLOG and resolution. position reads
 * the carousel's first visible item, or -1 while the list is hidden, and the tests follow playback
 * order through it. Playlists change by setting the server's playlist and calling
 * ApiUtil.loadPlayList, or by handing a reply message to the application's listener.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.dueeeke.videoplayer.player.VideoView;
import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.mellenor.adplay.activity.ConfigActivity;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.WebActivity;
import com.mellenor.adplay.activity.carousel.CarouselAdapter;
import com.mellenor.adplay.activity.carousel.holder.TxVideoViewHolder;
import com.mellenor.adplay.activity.views.fragments.LiveFragment;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.start.AppRunner;
import com.mellenor.adplay.utils.ApiUtil;

import adplaystub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback: PlayActivity started with token and playlist as LoginActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * Passed as the token extra, and expected back as the ADLOG authToken, in the WebActivity and
     * ConfigActivity intents, and as the key of setPlaylist.
     */
    private static final String TOKEN = "demo-token-0001";
    /**
     * The tests expect relative playlist urls such as media/video1.mp4 to be fetched, cached and
     * logged under this prefix.
     */
    private static final String CDN = "http://cdn.media.example/";
    /**
     * Image entry with resourceId 101, the id the ADLOG checks expect.
     */
    private static final String IMG = "{\"type\":2,\"listType\":1,\"url\":\"media/img1.png\",\"resourceId\":101}";
    /**
     * Video entry with resourceId 102 and the video that the preload and the cache checks look
     * for.
     */
    private static final String VIDEO = "{\"type\":1,\"listType\":1,\"url\":\"media/video1.mp4\",\"resourceId\":102}";
    /**
     * A fresh server per test, so the requests each test checks are only its own.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // Set before each start; the looping-video test waits 1600 ms, well past one 500 ms play.
        System.setProperty("adplay.stub.playMillis", "500");
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        AppRunner.closeAll();
        // Screens are closed before the server stops, so none is left talking to a stopped server.
        server.stop();
    }

    /**
     * The playlist goes in as a raw string, so a test can pass text that is not JSON.
     */
    private static AppRunner play(String playlist) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class)
                .putExtra("token", TOKEN).putExtra("playlist", playlist);
        return AppRunner.launch(intent, 0);
    }

    /**
     * The result is cast to whatever the caller expects; a wrong type throws ClassCastException at
     * the caller.
     */
    private static <T extends View> T view(AppRunner runner, int id) {
        return runner.current().findViewById(id);
    }

    private static int position(AppRunner runner) {
        RecyclerView list = view(runner, R.id.mainRecyclerView);
        // -1 while the list is not VISIBLE, for example while preloading, otherwise the first
        // visible item, which the tests treat as the item on screen.
        return list.getVisibility() != View.VISIBLE ? -1 : ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
    }

    /**
     * getDeclaredField only finds fields declared on the object's own runtime class, not inherited
     * ones.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Times of the cdn requests whose path ends as given, in the order the server recorded them.
     */
    private List<Long> cdnTimes(String path) {
        List<Long> times = new ArrayList<>();
        for (JSONObject entry : server.received("cdn")) {
            if (entry.getString("data").endsWith(path)) {
                times.add(entry.getLong("time"));
            }
        }
        return times;
    }

    @Test
    public void playsPlaylistAfterPreload() throws Exception {
        // the stand-in's playlist (two images, a video, float, marquee) as loadPlayList hands it on
        JSONObject playlist = (JSONObject) server.data().getJSONObject("playlists").getJSONObject("default").clone();
        // Each image stays 2000 ms, which the expected order below is timed against.
        playlist.getJSONObject("playConfig").put("cfgImageShowTime", 2000);
        AppRunner runner = play(playlist.toJSONString());

        // Set if any poll sees the progress text ending in [5/5], meaning all five resources
        // counted.
        boolean progress = false;
        List<Integer> shown = new ArrayList<>();
        // At most 300 polls of 50 ms (15 s), stopping early once four items have been seen.
        for (int i = 0; i < 300 && shown.size() < 4; i++) {
            runner.run(50);
            progress |= runner.texts().contains("节目正在加载 [5/5]");
            int at = position(runner);
            // A position is added only when it differs from the last one, so the polls 0, 0, 1, 1,
            // 2, 0 give [0, 1, 2, 0].
            if (at >= 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != at)) {
                shown.add(at);
            }
        }
        // Extra time lets the return to item 0 settle before its view and the logs are checked.
        runner.run(300);
        assertTrue(progress);
        // image 2 s, the video until the stand-in's 2006, image, then back to the first
        assertEquals("[0, 1, 2, 0]", shown.toString());
        RecyclerView recyclerView = view(runner, R.id.mainRecyclerView);
        // Item 0 is visible at this point, so its holder exists and its image view can be read.
        ImageView image = recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rvImageView);
        assertNotNull(image.getDrawable());
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        // the video played from the preloaded cache file: fetched by the preload alone (none when an
        // earlier test of this JVM cached it already)
        assertTrue(MellenorApplication.getProxy().isCached(CDN + "media/video1.mp4"));
        // At most one fetch, so playback itself did not download the video again.
        assertTrue(cdnTimes("media/video1.mp4").size() <= 1);
        assertEquals(View.VISIBLE, ((View) view(runner, R.id.floatImageView)).getVisibility());
        assertEquals(View.VISIBLE, ((View) view(runner, R.id.marqueeTextView)).getVisibility());
        // ADLOG at most once per 3 s: the video and the second image fall inside the first 3 s
        List<String> logs = new ArrayList<>();
        for (JSONObject entry : server.received("ADLOG")) {
            // Every play log must carry the launch token.
            assertEquals(TOKEN, entry.getJSONObject("data").getString("authToken"));
            logs.add(entry.getJSONObject("data").getString("resourceId"));
        }
        assertEquals("[101, 101]", logs.toString());
    }

    @Test
    public void failedPreloadIsRetriedTwiceThenCountedAndOneVideoLoops() throws Exception {
        // One video plus a float whose image the server does not have: two resources, so progress
        // shows [1/2].
        AppRunner runner = play("{\"main\":[" + VIDEO + "],\"float\":{\"type\":4,\"url\":\"media/missing.png\",\"showTime\":60000}}");
        boolean oneOfTwo = false;
        // Polls in 50 ms steps, up to 10 s, until the list becomes visible.
        for (int i = 0; i < 200 && position(runner) < 0; i++) {
            runner.run(50);
            oneOfTwo |= runner.texts().contains("节目正在加载 [1/2]");
        }
        // Wall-clock time, compared below with the times the server recorded for the fetches.
        long started = System.currentTimeMillis();
        // failures count without moving the progress; the third one completes the preload
        assertTrue(oneOfTwo);
        List<Long> tries = cdnTimes("media/missing.png");
        // Three tries at least 1900 ms apart, all before the list appeared; for example tries at
        // t, t+2000 and t+4000 pass.
        assertTrue(tries.get(1) - tries.get(0) >= 1900 && tries.get(2) - tries.get(1) >= 1900 && tries.get(2) < started);
        // the only later fetch is the float shown once playing, not a fourth try two seconds on
        assertTrue(tries.size() == 3 || tries.get(3) - tries.get(2) < 1900);
        // a single video restarts in place at its end instead of moving on
        runner.run(1600);
        assertEquals(0, position(runner));
        RecyclerView list = view(runner, R.id.mainRecyclerView);
        // The holder's player and its private playback are reached by reflection, so renaming
        // either field or isPlaying breaks this test at run time, not at compile time.
        Object playback = field(((TxVideoViewHolder) list.findViewHolderForAdapterPosition(0)).videoPlayer, "playback");
        assertTrue((Boolean) playback.getClass().getMethod("isPlaying").invoke(playback));
    }

    @Test
    public void floatAndMarqueeHideOnlyWithHideTime() {
        // The float shows 1000 ms and hides 1000 ms at position 4; the marquee has hideTime 0.
        AppRunner runner = play("{\"main\":[" + IMG + "],"
                + "\"float\":{\"type\":4,\"url\":\"media/float.png\",\"showTime\":1000,\"hideTime\":1000,\"floatSize\":100,\"showPosition\":4},"
                + "\"marquee\":{\"type\":5,\"text\":\"通知\",\"showTime\":1000,\"hideTime\":0,\"marqueeTextSize\":20,\"marqueeSpeed\":2,"
                + "\"fontColor\":\"#FF0000\",\"bgColor\":\"#00FF00\"}}");
        View floatView = view(runner, R.id.floatImageView);
        TextView marquee = view(runner, R.id.marqueeTextView);
        // Waits up to 10 s for the float's first appearance, which marks the start of its
        // timeline.
        runner.runUntil(() -> floatView.getVisibility() == View.VISIBLE, 10000);
        // showPosition 4 must give bottom-left gravity.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) floatView.getLayoutParams()).gravity);
        // The marquee background keeps #00FF00 with alpha 0x66 added, giving 0x6600FF00, while the
        // font color keeps full alpha.
        assertEquals(0x6600FF00, ((ColorDrawable) marquee.getBackground()).getColor());
        assertEquals(0xFFFF0000, marquee.getCurrentTextColor());
        // At 500 ms the float is still inside its 1000 ms show time.
        runner.run(500);
        assertEquals(View.VISIBLE, floatView.getVisibility());
        // At 1500 ms the float is hidden, while the marquee with hideTime 0 stays.
        runner.run(1000);
        assertEquals(View.GONE, floatView.getVisibility());
        assertEquals(View.VISIBLE, marquee.getVisibility());
        // At 2500 ms the 1000 ms hide has passed and the float is back.
        runner.run(1000);
        assertEquals(View.VISIBLE, floatView.getVisibility());
    }

    @Test
    public void reloadWithFewerMarqueesStartsThemFromTheFirst() throws Exception {
        // Shared marquee fields; each use appends its own text and closing brace.
        String marquee = "\"type\":5,\"listType\":3,\"showTime\":60000,\"hideTime\":0,\"marqueeTextSize\":20,\"marqueeSpeed\":2,"
                + "\"fontColor\":\"#FF0000\",\"bgColor\":\"#00FF00\",\"text\":";
        // Two marquees: the one under marquee and a second one in apps with listType 3.
        AppRunner runner = play("{\"main\":[" + IMG + "],\"marquee\":{" + marquee + "\"一\"},\"apps\":[{" + marquee + "\"二\"}]}");
        TextView text = view(runner, R.id.marqueeTextView);
        runner.runUntil(() -> text.getVisibility() == View.VISIBLE, 10000);
        // the first of two is shown and the second is next; the reload brings one only
        server.setPlaylist(TOKEN, "{\"main\":[" + IMG + "],\"marquee\":{" + marquee + "\"新\"}}");
        // Fetches the new one-entry playlist from the server just set.
        ApiUtil.loadPlayList(TOKEN);
        // Waits for the current marquee to go, then for the next one to show.
        runner.runUntil(() -> text.getVisibility() != View.VISIBLE, 10000);
        assertTrue(runner.runUntil(() -> text.getVisibility() == View.VISIBLE, 10000));
        // With the next index (1) kept from the old list, it would point past the single new
        // entry; the text shown must be the new first one.
        assertEquals("新", field(text, "mText"));
    }

    @Test
    public void sameImageTwiceLeavesNoPreloadTimeoutBehind() {
        // Two entries for the same image, so both preloads concern one resource.
        AppRunner runner = play("{\"main\":[" + IMG + "," + IMG + "]}");
        runner.runUntil(() -> position(runner) >= 0, 10000);
        // past the five-minute preload timeout and its retry
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        runner.run(3000);
        RecyclerView list = view(runner, R.id.mainRecyclerView);
        // Both entries are still in the list after the timeout and its retry have passed.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void reloadStopsTheOldLoaderNotTheMainThread() {
        AppRunner runner = play("{\"main\":[" + IMG + "]}");
        runner.runUntil(() -> position(runner) >= 0, 10000);
        // a playlist reply, handled here on the main thread as the app's handler hands it on
        JSONObject reply = new JSONObject();
        // Code 1 with the playlist as a string in params, the shape of reply this message handler
        // takes.
        reply.put("code", 1);
        reply.put("params", "{\"main\":[" + IMG + "]}");
        // Called directly on the test thread, which is Robolectric's main thread.
        MellenorApplication.getListener().handleMessage(Message.obtain(null, 1401, reply));
        // Thread.interrupted checks and clears the flag; true would mean the reload interrupted
        // the main thread instead of the old loader.
        assertFalse(Thread.interrupted());
    }

    @Test
    public void repeatedScrollEventOnAnImageDoesNotCutTheNextShort() {
        // Three images of 2000 ms each, so each move is due 2 s after the last one.
        AppRunner runner = play("{\"main\":[" + IMG + "," + IMG + "," + IMG + "],\"playConfig\":{\"cfgImageShowTime\":2000}}");
        runner.runUntil(() -> position(runner) == 0, 10000);
        // One second into image 0, halfway through its time.
        runner.run(1000);
        // the list reports a scroll again for the image shown (a layout pass or a drag)
        RecyclerView list = view(runner, R.id.mainRecyclerView);
        ((CarouselAdapter) list.getAdapter()).onScrolled();
        // Waits up to 5 s for the move to image 1.
        runner.runUntil(() -> position(runner) == 1, 5000);
        runner.run(1500);
        // Image 1 has had 1.5 s of its 2 s, so it must still be shown; a move here means its time
        // was cut short.
        assertEquals(1, position(runner));
    }

    @Test
    public void rotationTurnsContainerAndReportsSwappedSize() {
        // An empty main list is enough, since only the container and the reports are checked.
        AppRunner runner = play("{\"main\":[]}");
        // the screen info (playDirection 1) is reported first
        runner.runUntil(() -> !server.received("resolution").isEmpty(), 10000);
        RotateLayout container = view(runner, R.id.playContainer);
        int width = container.getWidth();
        int height = container.getHeight();
        // Each case holds the rotation code, the expected angle, and the expected reported width
        // and height. For a container of width W and height H, codes 2 and 3 turn it to 270 and 90
        // and report H x W, code 4 turns it to 180 and keeps W x H, and code 1 returns it to 0.
        int[][] cases = {{2, 270, height, width}, {3, 90, height, width}, {4, 180, width, height}, {1, 0, width, height}};
        for (int[] c : cases) {
            // Counted before rotating so the wait below ends only on a new report, and the last
            // report is then the one checked.
            int before = server.received("resolution").size();
            ((PlayActivity) runner.current()).onRemoteRotation(c[0]);
            runner.runUntil(() -> server.received("resolution").size() != before, 10000);
            List<JSONObject> sent = server.received("resolution");
            JSONObject size = sent.get(sent.size() - 1).getJSONObject("data");
            assertEquals(c[1], container.getAngle());
            // Width and height are compared as text.
            assertEquals(c[2] + "x" + c[3], size.getString("width") + "x" + size.getString("height"));
        }
    }

    @Test
    public void fullScreenAppsShowLiveThenWebPage() throws Exception {
        String live = CDN + "media/video1.mp4";
        // One image plus a full-screen app of type 6 with listType 4 whose url is the live source.
        AppRunner runner = play("{\"main\":[" + IMG + "],\"apps\":[{\"type\":6,\"listType\":4,\"url\":\"" + live + "\"}]}");
        runner.run(500);
        PlayActivity play = (PlayActivity) runner.current();
        // The live app runs as a LiveFragment inside the full-screen container.
        Fragment fragment = play.getSupportFragmentManager().findFragmentById(R.id.fullscreenContainer);
        assertTrue(fragment instanceof LiveFragment);
        assertEquals(View.VISIBLE, ((View) view(runner, R.id.fullscreenContainer)).getVisibility());
        // videoView is private and read by reflection.
        assertTrue(((VideoView<?>) field(fragment, "videoView")).isPlaying());
        // the play log goes out once the app's socket is connected
        runner.runUntil(() -> !server.received("ADLOG").isEmpty(), 10000);
        // The live play log names the source url as liveId.
        assertEquals(live, server.received("ADLOG").get(0).getJSONObject("data").getString("liveId"));

        // a reload (1401) replaces it: a full-screen web page opens WebActivity
        String page = CDN + "media/page.html";
        server.setPlaylist(TOKEN, "{\"main\":[],\"apps\":[{\"type\":3,\"listType\":4,\"url\":\"" + page + "\"}]}");
        ApiUtil.loadPlayList(TOKEN);
        // Waits up to 10 s for WebActivity to become current.
        assertTrue(runner.runUntil(() -> runner.current() instanceof WebActivity, 10000));
        Activity web = runner.current();
        // The play screen is destroyed, not left behind the web page.
        assertTrue(play.isDestroyed());
        // The page url and the token are handed on as extras.
        assertEquals(page, web.getIntent().getStringExtra("url"));
        assertEquals(TOKEN, web.getIntent().getStringExtra("token"));
    }

    @Test
    public void serverPlaylistWhenIntentOneIsBadEmptyListShowsDeviceCodeAndKeysToggleMenu() throws Exception {
        // Static, so the value stays set for later tests in the same JVM; the empty text and the
        // menu must show it.
        Constants.DEVICE_UNIQUE_ID = "ABC123XYZ9";
        // The server's playlist is empty, and the test name says it is used because the intent's
        // playlist is bad.
        server.setPlaylist(TOKEN, "{\"main\":[]}");
        AppRunner runner = play("not json");
        // The expected empty-state text, with the device id on its last line.
        String empty = "暂无节目\n\n设备编号：ABC123XYZ9";
        runner.runUntil(() -> runner.texts().contains(empty), 10000);
        // This text is the only one on screen.
        assertEquals("[" + empty + "]", runner.texts().toString());
        runner.run(300);

        PlayActivity play = (PlayActivity) runner.current();
        // BACK opens the menu, a second BACK closes it, and MENU opens it again.
        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // menuWindow is private and read by reflection.
        PopupWindow menu = (PopupWindow) field(play, "menuWindow");
        assertTrue(menu.isShowing());
        String info = ((TextView) menu.getContentView().findViewById(R.id.menuTxtVersion)).getText().toString();
        // The menu info must contain the device id, the screen name and the version; on failure
        // the info text is the message.
        assertTrue(info, info.contains("ABC123XYZ9") && info.contains("大堂屏幕") && info.contains("1.0.0"));
        play.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(menu.isShowing());
        play.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertTrue(menu.isShowing());

        // The config button opens ConfigActivity, which gets the token under the upper-case key
        // TOKEN, unlike the token key used for WebActivity.
        menu.getContentView().findViewById(R.id.menuBtnConfig).performClick();
        runner.run(100);
        assertTrue(runner.current() instanceof ConfigActivity);
        assertEquals(TOKEN, runner.current().getIntent().getStringExtra("TOKEN"));
    }
}
