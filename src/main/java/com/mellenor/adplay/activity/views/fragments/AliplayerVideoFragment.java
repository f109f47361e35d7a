/*
 * Shows one video item with an AliPlayer that renders into a SurfaceView, taking its url from the
 * fragment arguments. onCreateView builds and configures the player, wires the surface callbacks
 * and the listeners, then prepares the url through the application's cache proxy, and auto-play
 * starts it once it is ready. Completion and error both post message 1601, so a failed video is
 * handled like a finished one. Lifecycle callbacks pause and resume the player, and onDestroy
 * stops and releases it.
 */
package com.mellenor.adplay.activity.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.ErrorInfo;
import com.aliyun.player.source.UrlSource;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.VideoCacheManager;

public class AliplayerVideoFragment extends Fragment {

    private static final String TAG = "AliplayerVideoFragment";
    private String videoUrl;
    private SurfaceView surfaceView;
    private AliPlayer aliPlayer;


    /**
     * The url is kept in the arguments so a fragment rebuilt by the fragment manager still has it;
     * onAttach reads it back.
     */
    public static AliplayerVideoFragment newInstance(String videoUrl) {
        AliplayerVideoFragment fragment = new AliplayerVideoFragment();
        Bundle args = new Bundle();
        args.putString("videoUrl", videoUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // onAttach runs before onCreateView, so videoUrl is already set when playVideoUrl is
            // called there.
            videoUrl = bundle.getString("videoUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.info(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_video_alipayer, container, false);
        //创建player对象
        aliPlayer = AliPlayerFactory.createAliPlayer(getContext());

        //开启硬解
        aliPlayer.enableHardwareDecoder(true);

        aliPlayer.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);

        //设置自动播放，准备好之后自动播放
        aliPlayer.setAutoPlay(true);

        aliPlayer.setOnStateChangedListener(new IPlayer.OnStateChangedListener() {
            @Override
            public void onStateChanged(int newState) {
                LogUtil.info(TAG, "onStateChanged newState={} url={}", newState, videoUrl);
            }
        });

        // 1601: current item finished, move on to the next one
        aliPlayer.setOnCompletionListener(new IPlayer.OnCompletionListener() {
            @Override
            public void onCompletion() {
                LogUtil.info(TAG, "onCompletion url={}", videoUrl);
                MellenorApplication.sendMessage(1601);
            }
        });

        aliPlayer.setOnErrorListener(new IPlayer.OnErrorListener() {
            @Override
            public void onError(ErrorInfo errorInfo) {
                LogUtil.info(TAG, "onError url={}", videoUrl);
                // Sending the same message as completion keeps the sequence from stalling on a url
                // that cannot be played.
                MellenorApplication.sendMessage(1601);
            }
        });

        SurfaceView surfaceView = view.findViewById(R.id.aliplayerSurfaceView);

        // The player renders only while a surface is attached: it is given the surface when it is
        // created and cleared with setSurface(null) when it is destroyed, so it never draws into a
        // surface that is gone.
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                aliPlayer.setSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                aliPlayer.surfaceChanged();

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                aliPlayer.setSurface(null);

            }
        });

        // Preparation can start before surfaceCreated has run; auto-play starts playback once it
        // is prepared, and the picture appears when the surface is attached.
        playVideoUrl(videoUrl);

        LogUtil.info(TAG, "video show start " + videoUrl);
        return view;
    }

    /**
     * Requires onCreateView to have run, because aliPlayer is created there and is not
     * null-checked here. The raw url is passed through the proxy's getPlayUrl, so the player reads
     * the proxied address.
     */
    public void playVideoUrl(String videoUrl) {
        VideoCacheManager proxy = MellenorApplication.getProxy();
        UrlSource source = new UrlSource();
        source.setUri(proxy.getPlayUrl(videoUrl));  //设置播放地址
        aliPlayer.setDataSource(source);
        //开始准备播放
        aliPlayer.prepare();
    }

    public void replay() {
        // The null check covers a call that arrives before onCreateView has created the player.
        if (aliPlayer != null) {
            aliPlayer.seekTo(0L);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        if (aliPlayer != null) {
            // On the first resume the player may still be preparing; later resumes restart
            // playback that onPause paused.
            aliPlayer.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (aliPlayer != null) {
            aliPlayer.pause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (aliPlayer != null) {
            aliPlayer.stop();   //停止
            aliPlayer.release();   //销毁
        }
    }
}
