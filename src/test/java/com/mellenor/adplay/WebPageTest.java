/*
 * Tests the web page screen under Robolectric by calling its WebViewClient and JavaScript bridge
 * by hand, then checking the loading tip, the web resource cache and remote commands. Each test
 * gets a fresh StubServer from setUp. The open helper launches the screen through AppRunner and
 * keeps the runner, which tip and the remote-command test then read. The cache test builds its own
 * WebResourceCache instead of going through the screen.
 */
package com.mellenor.adplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.rongi.rotate_layout.layout.RotateLayout;
import com.mellenor.adplay.activity.PlayActivity;
import com.mellenor.adplay.activity.WebActivity;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.start.AppRunner;
import com.mellenor.adplay.utils.SpUtil;
import com.mellenor.adplay.utils.WebResourceCache;

import adplaystub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The web page screen against the stand-in. Robolectric's WebView loads nothing, so the
 * tests make the WebViewClient calls that the system would make.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    private static final String TOKEN = "demo-token-0001";
    private static final String PAGE = "https://cdn.media.example/media/page.html";
    private static final String IMAGE = "http://cdn.example/media/img1.png";
    private StubServer server;
    private AppRunner runner;

    @Before
    public void setUp() throws Exception {
        System.setProperty("adplay.stub.playMillis", "800");
        server = StubServer.start();
    }

    @After
    public void tearDown() {
        // Screens are closed before the server stops, so no socket they left connecting reaches
        // the next test's server.
        AppRunner.closeAll();
        server.stop();
    }

    private WebView open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url).putExtra("token", TOKEN);
        // The 500 ms of real time lets the main looper create the screen and issue its first load
        // before any assertion looks at the WebView.
        runner = AppRunner.launch(intent, 500);
        return runner.current().findViewById(R.id.sysWebview);
    }

    private int tip() {
        return runner.current().findViewById(R.id.webLoadingTip).getVisibility();
    }

    private int cdnRequests(String path) {
        // Counts how often the path occurs in the received-request text: n matches split it into
        // n+1 pieces, and -1 keeps a trailing empty piece, so "[/a, /a]" split on "/a" gives 3
        // pieces and 2 requests. The path is used as a regex, so its dots match any character.
        return server.received("cdn").toString().split(path, -1).length - 1;
    }

    @Test
    public void pageLoadsWithTheTipAndCachesCdnImages() throws Exception {
        WebView webView = open(PAGE);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        WebSettings settings = webView.getSettings();
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getTextZoom() == 100);
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());

        client.onPageStarted(webView, PAGE, null);
        assertEquals(View.VISIBLE, tip());
        // the page's resources: a CDN image is fetched once and then read from the cache file
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/cdn/media/img1.png"));
        assertArrayEquals(png, client.shouldInterceptRequest(webView, IMAGE).getData().readAllBytes());
        assertArrayEquals(png, client.shouldInterceptRequest(webView, IMAGE).getData().readAllBytes());
        // Two intercepts of the same image but one CDN request: the second answer comes from the
        // cache file.
        assertEquals(1, cdnRequests("/media/img1.png"));
        // The same path on another host is not intercepted, and null leaves the fetch to the
        // WebView.
        assertNull(client.shouldInterceptRequest(webView, "https://cdn.media.example/media/img1.png"));
        client.onPageFinished(webView, PAGE);
        assertEquals(View.GONE, tip());

        client.onReceivedError(webView, -2, "net::ERR_FAILED", PAGE);
        assertTrue(RemoteControlTest.logged("页面加载失败，正在等待重试"));
        // Plain http and https links stay in the WebView (false), while an intent: link is taken
        // over by the client (true).
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://a.example/") || client.shouldOverrideUrlLoading(webView, PAGE));
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://scan/#Intent;end"));

        // a later smart-player page is told by its path only: the tip then waits for the page
        String[] urls = {"https://h.example/a/smart-player.html", "https://h.example/usermanage/editor/1",
                "https://h.example/a/usermanage/editor", "https://h.example/a.html?p=smart-player.html"};
        for (int i = 0; i < urls.length; i++) {
            client.onPageStarted(webView, urls[i], null);
            client.onPageFinished(webView, urls[i]);
            // Only the first two URLs keep the tip after onPageFinished: a smart-player.html named
            // only in the query, or an editor path under another directory, does not count.
            assertEquals(urls[i], i < 2 ? View.VISIBLE : View.GONE, tip());
        }
    }

    @Test
    public void smartPlayerWaitsForReadyOrTimeout() throws Exception {
        String url = "https://cdn.media.example/usermanage/editor/preview?id=1";
        WebView webView = open(url);
        ShadowWebView shadow = shadowOf(webView);
        WebViewClient client = shadow.getWebViewClient();
        // An editor URL is loaded without the WebView cache and with no-cache request headers.
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertEquals("no-cache", shadow.getLastAdditionalHttpHeaders().get("Cache-Control"));
        assertEquals("no-cache", shadow.getLastAdditionalHttpHeaders().get("Pragma"));
        Object bridge = shadow.getJavascriptInterface("MellenorAndroidWebView");

        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("window.MellenorAndroidWebView.onSmartPlayerEvent("));
        Method event = bridge.getClass().getMethod("onSmartPlayerEvent", String.class, String.class, String.class);
        // The bridge is only known as Object here, so its method is found by reflection;
        // setAccessible lets the call work even if its class is not public.
        event.setAccessible(true);
        event.invoke(bridge, "js-error", "boom", url);
        // Running 100 ms lets any work the bridge posts to the main thread run; a js-error event
        // leaves the tip shown and only ready hides it.
        runner.run(100);
        assertEquals(View.VISIBLE, tip());
        event.invoke(bridge, "ready", "stage-ready", url);
        runner.run(100);
        assertEquals(View.GONE, tip());

        // a later page that never reports: the tip goes after 20 s
        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.VISIBLE, tip());
        // Nineteen seconds after onPageFinished the tip still shows, and one more second reaches
        // the 20 s limit that hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, tip());
    }

    @Test
    public void cacheTakesCdnImagesAndFontsRetriesServerErrorsAndKeepsItsLimit() throws Exception {
        WebResourceCache cache = new WebResourceCache(RuntimeEnvironment.getApplication());
        // another host or another type is left to the WebView
        assertNull(cache.load("http://cdn.media.example/media/img2.png", null));
        assertNull(cache.load("http://cdn.example/media/page.html", null));
        // Neither rejected load sent a request, so the host and type are checked before any fetch.
        assertEquals(0, server.received("cdn").size());

        // 408, 429 and 5xx: three attempts; other errors: one
        String[] codes = {"408", "429", "503", "404"};
        int[] attempts = {3, 3, 3, 1};
        for (int i = 0; i < codes.length; i++) {
            // A failed fetch gives null, and the per-code request count shows how many attempts
            // were made.
            assertNull(cache.load("http://cdn.example/media/status-" + codes[i] + ".woff2", null));
            assertEquals(codes[i], attempts[i], cdnRequests("status-" + codes[i]));
        }

        // an old file over the limit is evicted when a new one is stored
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "web_resource_cache");
        File old = new File(dir, "old.png");
        try (RandomAccessFile file = new RandomAccessFile(old, "rw")) {
            // setLength makes a 300 MB file without writing its data, which is enough to go over
            // the cache's size limit.
            file.setLength(300L * 1024 * 1024);
        }
        // An older modification time makes this file the first one chosen for eviction.
        old.setLastModified(System.currentTimeMillis() - 60000);
        assertEquals("image/png", cache.load(IMAGE, null).getMimeType());
        assertFalse(old.exists());
        // Only the newly stored image is left in the directory.
        assertEquals(1, dir.listFiles().length);
    }

    @Test
    public void remoteCommandsReachTheWebScreen() {
        // The orientation is saved before the screen opens, so it is read on creation: "4" gives a
        // 180 degree angle.
        SpUtil.set(RuntimeEnvironment.getApplication(), Constants.SCREEN_ORIENTATION_SETTING, "4");
        open(PAGE);
        Activity web = runner.current();
        RotateLayout container = web.findViewById(R.id.webRotateContainer);
        assertEquals(180, container.getAngle());
        // Commands are sent only once the screen's socket has reached the server, for up to 10 s
        // of real time.
        assertTrue(runner.runUntil(() -> server.isConnected(TOKEN), 10000));

        // Command "12" with value "3" turns the container to 90 degrees.
        RemoteControlTest.send(server, runner, "12", "3");
        assertEquals(90, container.getAngle());

        RemoteControlTest.send(server, runner, "8", "网页消息");
        assertEquals("网页消息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Command "1" finishes the web screen, and a PlayActivity carrying the same token takes
        // its place.
        RemoteControlTest.send(server, runner, "1", "");
        assertTrue(web.isDestroyed());
        assertTrue(runner.current() instanceof PlayActivity);
        assertEquals(TOKEN, runner.current().getIntent().getStringExtra("token"));
    }
}
