/*
 * Exercises the music service, the Ali video fragment, the Tencent player wrapper, the image
 * surface view and the video cache manager under Robolectric. One StubServer serves the whole
 * class. Its play time is set to 800 ms before it starts, and every screen launched through
 * AppRunner is closed after each test. Players are watched through ShadowMediaPlayer: playersOf
 * registers a 60 s source and collects each player created after the call. The cache test runs its
 * own local HTTP server on other threads and polls the cache directory with waitFor and
 * tmpOfLength until each step has happened.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.fragment.app.FragmentActivity;

import com.mellenor.adplay.activity.service.MusicService;
import com.mellenor.adplay.activity.views.ImageSurfaceView;
import com.mellenor.adplay.activity.views.fragments.AliplayerVideoFragment;
import com.mellenor.adplay.components.listener.HandlerListener;
import com.mellenor.adplay.components.tencent.MellenorVideoPlayer;
import com.mellenor.adplay.components.tencent.VideoPlayListener;
import com.mellenor.adplay.start.AppRunner;
import com.mellenor.adplay.utils.VideoCacheManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import adplaystub.StubServer;

/** MusicService, the Ali video fragment, the Tencent player wrapper and ImageSurfaceView. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * Prefix of every media URL in this class; the music tests register their URL with
     * ShadowMediaPlayer under this exact string, so the service must be given the same spelling.
     */
    private static final String CDN = "http://cdn.media.example/media/";
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the server starts. The fragment and player tests wait 600 ms and then 2000 ms
        // for one play to finish, so their timings are set against this 800 ms value.
        System.setProperty("adplay.stub.playMillis", "800");
        server = StubServer.start();
    }

    @After
    public void closeScreens() {
        // Runs after every test so no activity launched by one test is still current in the next.
        AppRunner.closeAll();
    }

    @AfterClass
    public static void stopServer() {
        // Stops the one server that startServer started for the whole class.
        server.stop();
    }

    /** The players created from now on, for a source of 60 s that takes the given time to buffer. */
    private static List<MediaPlayer> playersOf(String url, int bufferMillis) {
        // MediaInfo takes the duration (60000 ms) and the preparation delay, so prepareAsync on
        // this source completes only after bufferMillis of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, bufferMillis));
        final List<MediaPlayer> players = new ArrayList<>();
        // The create listener is static on ShadowMediaPlayer, so each call replaces the last one
        // and the returned list only gets players created from now on.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        return players;
    }

    @Test
    public void musicServicePlaysLoopsKeepsAndStops() {
        String url = CDN + "music.mp3";
        // Robolectric's MediaPlayer decodes nothing: it is told the length of the stand-in's file
        List<MediaPlayer> players = playersOf(url, 0);
        MusicService service = Robolectric.buildService(MusicService.class).create().get();

        service.onStartCommand(new Intent().putExtra("action", "play").putExtra("url", url), 0, 1);
        // Idling runs the preparation posted with a 0 ms delay, which is what lets the player
        // reach STARTED before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.isLooping());
        assertEquals(DataSource.toDataSource(url), shadowOf(player).getDataSource());

        // ShadowMediaPlayer advances a started player's position with the looper clock, so after
        // 2000 ms the position check below shows whether the second play restarted from zero.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
        // the same url again goes on playing from where it is
        service.onStartCommand(new Intent().putExtra("action", "play").putExtra("url", url), 0, 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(player.getCurrentPosition() >= 2000);

        // A null intent must be handled without error and without touching the player: the stop
        // that follows still has to find the first player.
        service.onStartCommand(null, 0, 3);
        service.onStartCommand(new Intent().putExtra("action", "stop"), 0, 4);
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        // A single player in all: the repeated play and the stop both reused the first one rather
        // than creating another.
        assertEquals(1, players.size());
    }

    @Test
    public void musicServiceBuffersOffTheMainThreadAndReleasesOnDestroy() {
        String url = CDN + "music.mp3";
        // a network source that takes 3 s to buffer
        List<MediaPlayer> players = playersOf(url, 3000);
        // The controller is kept so that destroy() can later be driven through the service
        // lifecycle.
        ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class).create();
        // Robolectric's clock moves only when something advances it, so an unchanged uptime shows
        // that onStartCommand did not advance it to wait out the 3 s preparation.
        long before = SystemClock.uptimeMillis();
        controller.get().onStartCommand(new Intent().putExtra("action", "play").putExtra("url", url), 0, 1);
        // the main thread did not wait out the buffering
        assertEquals(before, SystemClock.uptimeMillis());
        // Idling 3000 ms lets the preparation delay pass so the prepared callback can start
        // playback.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3000));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        controller.destroy();
        // END is the state ShadowMediaPlayer gives a player after release().
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void aliFragmentPosts1601OnCompletionAndOnError() {
        final List<Integer> messages = new ArrayList<>();
        HandlerListener listener = new HandlerListener() { // held here: the application keeps it weakly
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        // Registered before launch so messages posted while the fragment starts are already
        // collected.
        MellenorApplication.setOnHandlerListener(listener);
        // A plain FragmentActivity is enough to host the fragment; the runner drives its looper.
        AppRunner runner = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class), 0);
        FragmentActivity activity = (FragmentActivity) runner.current();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, AliplayerVideoFragment.newInstance(CDN + "video1.mp4")).commitNow();
        // At 600 ms the 800 ms play has not ended, so no message may have arrived yet.
        runner.run(600);
        assertTrue(messages.isEmpty());
        // By 2600 ms the play has completed and exactly one 1601 was posted.
        runner.run(2000);
        assertEquals("[1601]", messages.toString());

        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, AliplayerVideoFragment.newInstance(CDN + "missing.mp4")).commitNow();
        runner.run(1000);
        assertEquals("[1601, 1601]", messages.toString());
    }

    @Test
    public void mellenorVideoPlayerHandsOnItsEventsWithItself() {
        final List<Integer> events = new ArrayList<>();
        final MellenorVideoPlayer player = new MellenorVideoPlayer(RuntimeEnvironment.getApplication());
        // The listener checks that the sender is this very instance and records each event code in
        // order.
        player.setVideoPlayListener(new VideoPlayListener() {
            @Override
            public void onPlayEvent(MellenorVideoPlayer sender, int playEvent) {
                assertSame(player, sender);
                events.add(playEvent);
            }
        });
        // Launched so that runner.run has a looper to advance while the player works.
        AppRunner runner = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class), 0);
        player.startPlay(CDN + "video1.mp4");
        runner.run(2000);
        player.startPlay(CDN + "missing.mp4");
        runner.run(1000);
        // Compared as one ordered string, so any change in the number or order of events fails:
        // three codes come from the played video and the last from the missing file.
        assertEquals("[2003, 2004, 2006, -2303]", events.toString());
    }

    @Test
    public void imageSurfaceViewDrawsTheFileAtHalfSize() {
        // Relative path, so the test must run from the directory that contains stubs/server.
        String path = new File("stubs/server/cdn/media/img1.png").getAbsolutePath();
        final List<Bitmap> drawn = new ArrayList<>();
        // records what is drawn: legacy graphics (the only kind on every host) paint no pixels for it
        final Canvas canvas = new Canvas(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Matrix matrix, Paint paint) {
                // An identity matrix shows the halving is done in the bitmap itself, not by
                // scaling at draw time.
                assertTrue(matrix.isIdentity());
                drawn.add(bitmap);
            }
        };
        ImageSurfaceView view = new ImageSurfaceView(RuntimeEnvironment.getApplication(), path);
        // the system's surface: Robolectric's holder gives no canvas, this one gives a bitmap's
        view.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return canvas;
            }
        });
        // surfaceCreated must draw during the call itself, and exactly once.
        assertEquals(1, drawn.size());
        // img1.png is 64 x 36 and red at the top left
        assertEquals("32x18", drawn.get(0).getWidth() + "x" + drawn.get(0).getHeight());
        // Pixel (5, 5) lies in the red top-left area, so this checks the decoded content survived
        // the scaling.
        assertEquals(0xffc82828, drawn.get(0).getPixel(5, 5));
    }

    @Test
    public void twoDownloadsOfOneVideoCacheItWhole() throws Exception {
        // 64 KiB of bytes seeded with 1, so the content is the same on every run; half is 32768.
        final byte[] video = new byte[64 * 1024];
        new Random(1).nextBytes(video);
        final int half = video.length / 2;
        VideoCacheManager cache = MellenorApplication.getProxy();
        // cacheDir is private and read by reflection, so renaming that field breaks this test.
        Field dir = VideoCacheManager.class.getDeclaredField("cacheDir");
        dir.setAccessible(true);
        final File cacheDir = (File) dir.get(cache);
        // Counted down only in the finally block, so the second transfer sends its body after 5 s
        // or once the test ends, whichever comes first.
        final CountDownLatch firstCached = new CountDownLatch(1);
        final AtomicInteger requests = new AtomicInteger();
        // a CDN that sends the first transfer in two halves and holds the second until the first is cached
        HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool of threads lets both exchanges run at once: the first blocks inside waitFor while
        // the second must already be served.
        cdn.setExecutor(Executors.newCachedThreadPool());
        cdn.createContext("/", exchange -> {
            // The request counted as 1 gets the split transfer; every later one gets the held
            // whole body.
            boolean first = requests.incrementAndGet() == 1;
            // The full length is declared up front, so the client expects all 64 KiB even though
            // it arrives in two parts.
            exchange.sendResponseHeaders(200, video.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (first) {
                    out.write(video, 0, half);
                    // Flushed so that the client receives the first half and writes it to a temp
                    // file, which the test waits for before starting the second download.
                    out.flush();
                    // the second transfer has opened its file once a temp file is empty
                    waitFor(() -> requests.get() == 2 && tmpOfLength(cacheDir, 0));
                    out.write(video, half, video.length - half);
                } else {
                    firstCached.await(5, TimeUnit.SECONDS);
                    out.write(video);
                }
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is wrapped in
                // one.
                throw new IOException(e);
            }
        });
        cdn.start();
        // Built from the port actually bound, since port 0 lets the system choose a free one.
        String url = "http://127.0.0.1:" + cdn.getAddress().getPort() + "/video-twice.mp4";
        final List<String> results = new ArrayList<>();
        // Only success and failure are recorded; progress is ignored.
        VideoCacheManager.DownloadCallback callback = new VideoCacheManager.DownloadCallback() {
            @Override
            public void onSuccess() {
                results.add("ok");
            }

            @Override
            public void onFailure() {
                results.add("failed");
            }

            @Override
            public void onProgress(int progress) {
            }
        };
        try {
            cache.downloadAndCache(url, callback);
            // Waits until a temp file holds exactly 32768 bytes, that is, until the first download
            // is paused halfway.
            waitFor(() -> tmpOfLength(cacheDir, half));
            // The second download of the same URL starts while the first is still incomplete.
            cache.downloadAndCache(url, callback);
            // Each poll idles the main looper so callbacks posted there can run; the wait ends at
            // the first result or after 250 polls of 20 ms.
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idle();
                return !results.isEmpty();
            });
            // When the first result arrived it was a success, and no failure had been reported.
            assertEquals("[ok]", results.toString());
            // The cached file must equal the whole video byte for byte, not one half or a mix of
            // the two transfers.
            assertArrayEquals(video, Files.readAllBytes(new File(cache.getPlayUrl(url)).toPath()));
        } finally {
            // Runs even when an assert fails: releases the held transfer, and stop(0) closes the
            // server without a grace period.
            firstCached.countDown();
            cdn.stop(0);
        }
    }

    /**
     * True when any .tmp file in the directory has exactly the given length. The directory must
     * exist, because listFiles gives null otherwise.
     */
    private static boolean tmpOfLength(File dir, long length) {
        for (File file : dir.listFiles()) {
            if (file.getName().endsWith(".tmp") && file.length() == length) {
                return true;
            }
        }
        return false;
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, and returns silently on timeout; the caller's
     * asserts then report the failure.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }
}
