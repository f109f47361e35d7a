/*
 * Hosts one WebView that loads the page URL passed in the fragment arguments and shows a loading
 * tip over it until the page counts as ready. For ordinary pages the tip hides when the page
 * finishes loading. For smart-player pages, chosen by URL path, the cache is bypassed, a
 * JavaScript bridge is added, and a detector script reports readiness or errors back through the
 * bridge. A 20 second fallback hides the tip if no report arrives. Callers can reload the page or
 * invoke a page function through pageReload and callPageJS. Both post their work to the main
 * thread.
 */
package com.mellenor.adplay.activity.views.fragments;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mellenor.adplay.R;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.WebResourceCache;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loading state is shared by showLoading, hideLoading and scheduleLoadingFallback. Each of them
 * runs on the main thread, either from WebView callbacks or through mainHandler posts.
 */
public class SysWebFragment extends Fragment {

    private String TAG = "SysWebFragment";

    private WebView webView;
    private LinearLayout webLoadingTip;
    private String url;
    private WebResourceCache webResourceCache;
    private boolean smartPlayerMode;
    /**
     * Set by hideLoading so that later ready, error or timeout signals are ignored. Only
     * showLoading clears it again, so each page load hides the tip at most once.
     */
    private boolean loadingHidden;
    /**
     * The one pending timeout that hides the tip. It is kept so that showLoading, hideLoading, a
     * new schedule or onDestroyView can remove it before it fires.
     */
    private Runnable loadingFallbackRunnable;
    /**
     * Bound to the main looper so that work coming from bridge threads and outside callers reaches
     * the views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final long SMART_PLAYER_READY_TIMEOUT_MS = 20000;
    private static final int SMART_PLAYER_BACKGROUND_COLOR = Color.rgb(11, 16, 32);
    private static final int SMART_PLAYER_LOADING_ACCENT_COLOR = Color.rgb(79, 125, 255);

    public SysWebFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString("url");
            // Decided once from the initial URL. It controls cache mode, the bridge and the
            // background colour, and later navigations do not change it.
            smartPlayerMode = isSmartPlayerUrl(url);
            LogUtil.info(TAG, "onCreate url={}", url);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sysweb, container, false);
        webView = view.findViewById(R.id.sysWebview);
        webLoadingTip = view.findViewById(R.id.webLoadingTip);
        webResourceCache = new WebResourceCache(view.getContext());
        ProgressBar loadingProgress = view.findViewById(R.id.webLoadingProgress);
        // The indeterminate tint API exists only from API 21, so older devices keep the default
        // progress colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            loadingProgress.setIndeterminateTintList(ColorStateList.valueOf(SMART_PLAYER_LOADING_ACCENT_COLOR));
        }
        LogUtil.info(TAG, "onCreateView");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no "url" argument, url stays null and nothing is loaded.
        if(webView != null && url != null) {
            loadWebPage(url);
        }
    }

    public void pageReload() {
        try {
            // Posting makes the reload safe to call from any thread. The null check covers a post
            // that runs after onDestroyView has cleared webView.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(webView != null) {
                        showLoading();
                        webView.reload();
                    }
                    LogUtil.info(TAG, "pageReload");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callPageJS(String method, String param) {
        try {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // JSONObject.quote turns the parameter into a JavaScript string literal. For
                    // example, method "play" with param a"b becomes play("a\"b"), and a null param
                    // becomes play(""). The method name is inserted unescaped.
                    String value = param == null ? "" : param;
                    String callWebViewJs = String.format("%s(%s)", method, JSONObject.quote(value));
                    if(webView != null) {
                        webView.evaluateJavascript(callWebViewJs, null);
                    }
                    LogUtil.info(TAG, "callWebViewJs={}", callWebViewJs);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebPage(String url) {
        // Resets loadingHidden and cancels any old fallback before the new load starts.
        showLoading();

        //设置WebSettings
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//启用js
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);//不允许js自动弹窗
        webSettings.setAllowFileAccess(true);//允许文件access
        webSettings.setAllowContentAccess(true);
        webSettings.setSupportZoom(false); //不支持缩放
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true); //支持自适应屏幕
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setLoadWithOverviewMode(true);
        // Smart-player pages skip the WebView cache and also send no-cache headers on the first
        // request below, so each load fetches fresh content.
        webSettings.setCacheMode(smartPlayerMode ? WebSettings.LOAD_NO_CACHE : WebSettings.LOAD_DEFAULT);
        webSettings.setTextZoom(100);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setBackgroundColor(smartPlayerMode ? SMART_PLAYER_BACKGROUND_COLOR : Color.BLACK);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setInitialScale(100);
        // The interface is added before loadUrl so the page being loaded can see it. The detector
        // script calls its onSmartPlayerEvent method.
        if(smartPlayerMode) {
            webView.addJavascriptInterface(new SmartPlayerBridge(), "MellenorAndroidWebView");
        }
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(getWebChromeClient());
        if(smartPlayerMode) {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-cache");
            headers.put("Pragma", "no-cache");
            webView.loadUrl(url, headers);
        } else {
            webView.loadUrl(url);
        }
    }

    private WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress is logged only. The loading tip is driven by page-finished and bridge
                // events instead.
                LogUtil.info(TAG, "onProgressChanged progress={} url={}", newProgress, view == null ? "" : view.getUrl());
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if(consoleMessage != null) {
                    LogUtil.info(TAG, "console level={} line={} source={} message={}",
                            consoleMessage.messageLevel(), consoleMessage.lineNumber(), consoleMessage.sourceId(), consoleMessage.message());
                }
                // Returning true marks the message as handled after it goes to LogUtil.
                return true;
            }
        };
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.info(TAG, "onPageStarted url={}", url);
                showLoading();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtil.info(TAG, "onPageFinished url={}", url);
                // A smart-player URL reached by navigation also takes the detector path even when
                // smartPlayerMode is false. In that case no bridge is present, so only the 20
                // second fallback hides the tip.
                if(!smartPlayerMode && !isSmartPlayerUrl(url)) {
                    hideLoading("page finished");
                    return;
                }
                injectSmartPlayerReadyDetector(view);
                scheduleLoadingFallback(SMART_PLAYER_READY_TIMEOUT_MS, "smart player ready timeout");
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // WebView calls this off the main thread. Returning null lets the normal network
                // load proceed, and a non-null response from the cache is served in its place.
                WebResourceResponse response = interceptRequest(request.getUrl().toString(), request.getRequestHeaders());
                return response == null ? super.shouldInterceptRequest(view, request) : response;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                WebResourceResponse response = interceptRequest(url, null);
                return response == null ? super.shouldInterceptRequest(view, url) : response;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return shouldBlockNavigation(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe requests and requests without a URL are never overridden, so iframes
                // load freely. Only top-level navigations are filtered.
                if(request == null || request.getUrl() == null || !request.isForMainFrame()) {
                    return false;
                }
                return shouldBlockNavigation(request.getUrl().toString());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                LogUtil.error(TAG, "onReceivedError code={} description={} url={}", errorCode, description, failingUrl);
                // Only a failure of the page currently shown, not of a subresource, produces the
                // message. showLoadingText only logs it.
                if(failingUrl != null && failingUrl.equals(view == null ? null : view.getUrl())) {
                    showLoadingText("页面加载失败，正在等待重试");
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                LogUtil.error(TAG, "onReceivedSslError url={} error={}", view == null ? "" : view.getUrl(), error);
                // Cancelling stops the load on any certificate error. The tip stays up until a
                // later event or fallback hides it.
                handler.cancel();
            }
        };
    }

    private WebResourceResponse interceptRequest(String url, Map<String, String> headers) {
        // Before onCreateView has built the cache, every request falls through to the network.
        if(webResourceCache == null || url == null) {
            return null;
        }
        return webResourceCache.load(url, headers);
    }

    private boolean shouldBlockNavigation(String url) {
        return url == null || (!url.startsWith("http://") && !url.startsWith("https://"));
    }

    private void injectSmartPlayerReadyDetector(WebView view) {
        if(view == null) {
            return;
        }
        // The window flags make the script safe to inject again on each page-finished event. It
        // reports 'ready' at most once, when both the player-mode stage and slide layer exist,
        // checking on DOM ready, after load and on DOM mutations for 30 seconds. It reports
        // 'error' with the text of an .error element, and 'timeout' after 15 seconds without
        // ready. The native 20 second fallback still covers a timeout, since only ready and error
        // hide the tip.
        String script = "(function(){"
                + "if(window.__mellenorAndroidReadyDetectorInstalled){return;}"
                + "window.__mellenorAndroidReadyDetectorInstalled=true;"
                + "function send(event,message){try{if(window.MellenorAndroidWebView&&window.MellenorAndroidWebView.onSmartPlayerEvent){"
                + "window.MellenorAndroidWebView.onSmartPlayerEvent(String(event||''),String(message||''),String(location.href||''));"
                + "}}catch(e){}}"
                + "function ready(reason){"
                + "if(window.__mellenorAndroidReadySent){return;}"
                + "window.__mellenorAndroidReadySent=true;"
                + "send('ready',reason||'ready');"
                + "}"
                + "function check(){"
                + "var err=document.querySelector('.error');if(err&&err.textContent){send('error',err.textContent.slice(0,300));return;}"
                + "var stage=document.querySelector('.preview-page.player-mode .stage');"
                + "var slide=document.querySelector('.preview-page.player-mode .slide-layer');"
                + "if(stage&&slide){ready('stage-ready');}"
                + "}"
                + "if(document.readyState==='complete'||document.readyState==='interactive'){setTimeout(check,0);}else{document.addEventListener('DOMContentLoaded',check,false);}"
                + "window.addEventListener('load',function(){setTimeout(check,0);setTimeout(check,1000);},false);"
                + "window.addEventListener('error',function(e){send('js-error',(e.message||'error')+' @ '+(e.filename||'')+':'+(e.lineno||''));},true);"
                + "window.addEventListener('unhandledrejection',function(e){var r=e.reason;send('promise-error',r&&(r.message||String(r))||'unhandled rejection');},false);"
                + "if(window.MutationObserver){var mo=new MutationObserver(check);mo.observe(document.documentElement||document.body,{childList:true,subtree:true,attributes:true,attributeFilter:['class','style']});setTimeout(function(){try{mo.disconnect();}catch(e){}},30000);}"
                + "setTimeout(function(){if(!window.__mellenorAndroidReadySent){send('timeout','stage not detected');}},15000);"
                + "})();";
        view.evaluateJavascript(script, null);
    }

    private boolean isSmartPlayerUrl(String url) {
        if(url == null || url.length() == 0) {
            return false;
        }
        try {
            // Only the path is tested, so the query is ignored. For example,
            // /x/smart-player.html?id=1 and /usermanage/editor/5 match, but
            // /a?p=/usermanage/editor does not.
            String path = Uri.parse(url).getPath();
            return path != null && (path.contains("smart-player.html") || path.startsWith("/usermanage/editor"));
        } catch (Exception e) {
            // If parsing throws, the whole string is searched instead, so a match anywhere in it
            // counts.
            return url.contains("smart-player.html") || url.contains("/usermanage/editor");
        }
    }

    private void showLoading() {
        loadingHidden = false;
        if(loadingFallbackRunnable != null) {
            mainHandler.removeCallbacks(loadingFallbackRunnable);
            loadingFallbackRunnable = null;
        }
        // The visibility check avoids setting a value the view already has.
        if(webLoadingTip != null && webLoadingTip.getVisibility() != View.VISIBLE) {
            webLoadingTip.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading(String reason) {
        // Repeated hides, such as a bridge ready arriving after the fallback has fired, return
        // here and are not logged again.
        if(loadingHidden) {
            return;
        }
        loadingHidden = true;
        if(loadingFallbackRunnable != null) {
            mainHandler.removeCallbacks(loadingFallbackRunnable);
            loadingFallbackRunnable = null;
        }
        if(webLoadingTip != null && webLoadingTip.getVisibility() == View.VISIBLE) {
            webLoadingTip.setVisibility(View.GONE);
        }
        LogUtil.info(TAG, "hideLoading reason={}", reason);
    }

    private void scheduleLoadingFallback(long delay, String reason) {
        // Only one fallback is kept. A second page-finished event, for example after a redirect,
        // restarts the 20 second window rather than adding a second timer.
        if(loadingFallbackRunnable != null) {
            mainHandler.removeCallbacks(loadingFallbackRunnable);
        }
        loadingFallbackRunnable = new Runnable() {
            @Override
            public void run() {
                hideLoading(reason);
            }
        };
        mainHandler.postDelayed(loadingFallbackRunnable, delay);
    }

    private void showLoadingText(String text) {
        LogUtil.info(TAG, "showLoadingText={}", text);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fallback is removed first so it cannot touch the destroyed view hierarchy.
        if(loadingFallbackRunnable != null) {
            mainHandler.removeCallbacks(loadingFallbackRunnable);
            loadingFallbackRunnable = null;
        }
        if(webView != null) {
            // Order matters here: stop the current load, remove the bridge, blank the page so
            // scripts stop, and drop history, then destroy. Nulling the field makes posts already
            // queued by pageReload or callPageJS skip the WebView.
            webView.stopLoading();
            if(smartPlayerMode) {
                webView.removeJavascriptInterface("MellenorAndroidWebView");
            }
            webView.loadUrl("about:blank");
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, so every method posts its work to
     * mainHandler before touching loading state or views.
     */
    private class SmartPlayerBridge {

        @JavascriptInterface
        public void onSmartPlayerReady() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    hideLoading("smart player bridge ready");
                }
            });
        }

        @JavascriptInterface
        public void onSmartPlayerEvent(final String event, final String message, final String href) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.info(TAG, "SmartPlayerEvent event={} message={} href={}", event, message, href);
                    // Only ready and error hide the tip. Other events, such as js-error,
                    // promise-error and timeout, are just logged.
                    if("ready".equals(event)) {
                        hideLoading("smart player " + message);
                        return;
                    }
                    if("error".equals(event)) {
                        hideLoading("smart player error " + message);
                    }
                }
            });
        }
    }
}
