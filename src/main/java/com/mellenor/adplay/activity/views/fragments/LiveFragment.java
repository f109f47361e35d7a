/*
 * Fragment that holds one live video. The URL travels in the arguments bundle, so it is kept when
 * the system recreates the fragment, and onAttach copies it into a field before onCreateView
 * builds the VideoView inside liveContainer and starts it. The player is created in onCreateView
 * and released only in onDestroy.
 */
package com.mellenor.adplay.activity.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.dueeeke.videoplayer.player.VideoView;
import com.mellenor.adplay.R;
import com.mellenor.adplay.activity.views.fragments.live.LivePlayer;
import com.mellenor.adplay.activity.views.fragments.live.LivePlayerFactory;
import com.mellenor.adplay.utils.LogUtil;

/**
 * Plays one live stream URL full screen through DKPlayer's VideoView with LivePlayerFactory.
 * The player is released when the fragment is destroyed.
 */
public class LiveFragment extends Fragment {
    private static final String TAG = "LiveFragment";
    private String liveUrl;
    private VideoView<LivePlayer> videoView;

    public LiveFragment() {
    }

    /**
     * Use this factory rather than the empty constructor, because without arguments liveUrl stays
     * null.
     */
    public static LiveFragment newInstance(String liveUrl) {
        LiveFragment fragment = new LiveFragment();
        Bundle args = new Bundle();
        args.putString("liveUrl", liveUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            liveUrl = bundle.getString("liveUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live, container, false);
        FrameLayout liveContainer = view.findViewById(R.id.liveContainer);
        //创建播放器，使用直播播放器工厂
        videoView = new VideoView<>(getContext());
        videoView.setPlayerFactory(LivePlayerFactory.create());
        videoView.setUrl(liveUrl);
        liveContainer.addView(videoView);
        // Playback starts as soon as the view is built, before the fragment is on screen.
        videoView.start();
        LogUtil.info(TAG, "live show start url={}", liveUrl);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // videoView is still null if onCreateView never ran, e.g. when the fragment is destroyed
        // before its view is created.
        if (videoView != null) {
            videoView.release();
        }
        LogUtil.info(TAG, "live release url={}", liveUrl);
    }
}
