/*
 * Shows one web page in an X5 WebView and covers it with an animated loading indicator until the
 * first page finishes. newInstance stores the url and delay as fragment arguments. onAttach reads
 * them back, and onCreateView uses them to configure and start the load. If the load cannot start,
 * message 1601 is posted at once; when delay is positive it is also posted after that delay. The
 * WebView client answers requests for CDN images from Glide's byte cache and CDN videos from the
 * caching proxy. The lifecycle callbacks forward pause and resume to the WebView and destroy it
 * with the view.
 */
package com.mellenor.adplay.activity.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.TbsUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class WebFragment extends Fragment {
    private final static String TAG = "WebFragment";

    private WebView x5WebView;
    private LinearLayout webLoadingTip;

    private Context context;

    private String url;
    private long delay;

    /**
     * Fragment arguments are kept by the framework across re-creation, so url and delay are read
     * back from the Bundle in onAttach rather than kept only in fields.
     */
    public static WebFragment newInstance(String url, long delay) {
        WebFragment webFragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putLong("delay", delay);
        webFragment.setArguments(args);
        return webFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        Bundle bundle = getArguments();
        if (bundle != null) {
            this.url = bundle.getString("url");
            this.delay = bundle.getLong("delay");
        }
        LogUtil.info(TAG, "activity=" + getActivity() + " url=" + this.url);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web, container, false);
        this.x5WebView = view.findViewById(R.id.x5WebView);
        this.webLoadingTip = view.findViewById(R.id.webLoadingTip);

        ImageView loadingImage = view.findViewById(R.id.webLoadingImage);
        // Uses the context saved in onAttach, so this depends on onAttach having run first.
        Glide.with(this.context).load(R.drawable.icon_loading1).into(loadingImage);
        // x5WebView must already be found above, since loadUrl configures and loads it. A failure
        // here is caught so the view is still returned, and 1601 is posted without waiting for the
        // delay.
        try {
            loadUrl();
        } catch (Exception exception) {
            exception.printStackTrace();
            MellenorApplication.sendMessage(1601);
        }

        TbsUtil.init(getActivity());

        LogUtil.info(TAG, "website show url={} showTime={} isX5Core={}", url, delay, QbSdk.isX5Core());
        // Zero or negative delay schedules nothing here, so the page stays until something else
        // posts a message.
        if (this.delay > 0) {
            MellenorApplication.sendMessage(1601, this.delay);
        }
        return view;
    }

    private void loadUrl() {
        WebSettings webSetting = this.x5WebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(false);
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setUseWideViewPort(true);//满足手机能大则大
        webSetting.setSupportMultipleWindows(false);
        webSetting.setDefaultTextEncodingName("UTF-8");
        webSetting.setAppCacheEnabled(true);
        webSetting.setDomStorageEnabled(true);
        // Long.MAX_VALUE means this setting puts no practical cap on the app cache size.
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
        webSetting.setLoadWithOverviewMode(true);
        // Cached copies are used even when expired, and the network is used only when nothing is
        // cached.
        webSetting.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The client is installed before loadUrl so the very first request already goes through
        // shouldInterceptRequest.
        x5WebView.setWebViewClient(getWebViewClient());
        x5WebView.loadUrl(this.url);
    }

    private WebViewClient getWebViewClient() {
        return new WebViewClient() {
            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                // Only the first finished page hides the tip; later onPageFinished calls find it
                // already GONE and do nothing.
                if (webLoadingTip != null && webLoadingTip.getVisibility() == View.VISIBLE) {
                    webLoadingTip.setVisibility(View.GONE);
                }
            }

            // CDN images are served from Glide's cache, CDN videos through the caching proxy
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Lowercased only to compare scheme and host; the path and query keep their case.
                String lowerUrl = url.toLowerCase();
                // Non-http schemes get null, which leaves them to the WebView's normal handling.
                if (!lowerUrl.startsWith("http")) {
                    return null;
                }
                // Requests to any other host fall through to the default handling at the end.
                if (lowerUrl.contains("cdn.vendor.example")) {
                    String accept = request.getRequestHeaders().get("Accept");
                    if (accept != null && (accept.contains("image") || accept.contains("video"))) {
                        if (accept.contains("image")) {
                            try {
                                // get() blocks this callback until Glide has the original-size
                                // bytes, from its disk cache when present.
                                byte[] data = Glide.with(context)
                                        .as(byte[].class).load(url)
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                                LogUtil.info(TAG, "shouldInterceptRequest Image makeCache url={}", url);
                                return new WebResourceResponse("image/*", "UTF-8", new ByteArrayInputStream(data));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (accept.contains("video")) {
                            try {
                                // The WebView is given a stream from the url returned by
                                // getPlayUrl, not from the CDN url itself.
                                String cacheUrl = MellenorApplication.getProxy().getPlayUrl(url);
                                HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(cacheUrl).openConnection();
                                // Both connect and read give up after 5000 ms; a timeout is caught
                                // below and the request falls back to default loading.
                                httpUrlConnection.setConnectTimeout(5000);
                                httpUrlConnection.setReadTimeout(5000);
                                InputStream inputStream = httpUrlConnection.getInputStream();
                                LogUtil.info(TAG, "shouldInterceptRequest Video makeCache url={}", url);
                                return new WebResourceResponse("video/*", "UTF-8", inputStream);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                // Any certificate error cancels that resource's load instead of proceeding.
                sslErrorHandler.cancel();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Guards against calls after onDestroyView has cleared the field.
        if (this.x5WebView != null) {
            x5WebView.onPause();
        }
    }

    public void onResume() {
        super.onResume();
        if (this.x5WebView != null) {
            x5WebView.onResume();
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Teardown order: stop loading, drop child views, detach the client so no more callbacks
        // arrive, then destroy. Any exception is only logged so the view can still go away.
        try {
            if (CookieSyncManager.getInstance() != null) {
                CookieSyncManager.getInstance().stopSync();
            }
            if (this.x5WebView != null) {
                this.x5WebView.stopLoading();
                this.x5WebView.removeAllViewsInLayout();
                this.x5WebView.removeAllViews();
                this.x5WebView.setWebViewClient(null);
                this.x5WebView.destroy();
                this.x5WebView = null;
            }
        } catch (Exception exception) {
            LogUtil.error(TAG, exception, "onDestroy " + exception.getMessage());
        }
    }

}
