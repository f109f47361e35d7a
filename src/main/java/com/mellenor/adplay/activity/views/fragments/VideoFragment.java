/*
 * Plays one video item with a TXVodPlayer drawing into a TXCloudVideoView, using the url from the
 * fragment arguments routed through the application's cache proxy. onCreateView builds the player,
 * sets hardware decoding and the render mode, registers the event listener and starts playback at
 * once. The end of playback and the four listed error events post message 1601, so those errors
 * move on like a finished video. Lifecycle methods pause and resume, replay restarts from zero,
 * and onDestroy stops playback and destroys the view.
 */
package com.mellenor.adplay.activity.views.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.VideoCacheManager;

public class VideoFragment extends Fragment {
    private static final String TAG = "VideoFragment";
    private String videoUrl;
    private TXCloudVideoView mPlayerView;
    private TXVodPlayer mVodPlayer;
    private View view;

    public VideoFragment() {
    }

    public static VideoFragment newInstance(String videoUrl) {
        VideoFragment fragment = new VideoFragment();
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
            videoUrl = bundle.getString("videoUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_video, container, false);

        mPlayerView = view.findViewById(R.id.zplayerView);
        // An opaque black background shows behind the picture wherever the video does not cover
        // the view.
        mPlayerView.setBackgroundColor(Color.parseColor("#000000"));
        //创建player对象
        mVodPlayer = new TXVodPlayer(this.getContext());
        //关联player对象与界面view
        mVodPlayer.setPlayerView(mPlayerView);
        mVodPlayer.enableHardwareDecode(true);

        // Keeps the video's aspect ratio inside the view, leaving the background visible where the
        // ratios differ.
        mVodPlayer.setRenderMode(TXLiveConstants.RENDER_MODE_ADJUST_RESOLUTION);

        mVodPlayer.setVodListener(new ITXVodPlayListener() {
            @Override
            public void onPlayEvent(TXVodPlayer player, int event, Bundle param) {
                // playback ended or failed: move on to the next item (1601)
                if (event == TXLiveConstants.PLAY_ERR_NET_DISCONNECT ||
                        event == TXLiveConstants.PLAY_EVT_PLAY_END ||
                        event == TXLiveConstants.PLAY_ERR_FILE_NOT_FOUND ||
                        event == TXLiveConstants.PLAY_ERR_HEVC_DECODE_FAIL) {
                    // Any other event, including other error codes, is ignored here and does not
                    // move on.
                    LogUtil.info(TAG, "onPlayEvent event={}", event);
                    MellenorApplication.sendMessage(1601);
                }
            }

            @Override
            public void onNetStatus(TXVodPlayer player, Bundle status) {

            }
        });

        VideoCacheManager proxy = MellenorApplication.getProxy();

        // Playback starts before onResume, so the first onResume calls resume on a player that is
        // already playing.
        mVodPlayer.startPlay(proxy.getPlayUrl(videoUrl));
        LogUtil.info(TAG, "video show start " + videoUrl);
        return view;
    }

    /**
     * Requires onCreateView to have run, because mVodPlayer is used without a null check.
     */
    public void replay() {
        mVodPlayer.seek(0);
        mVodPlayer.resume();
    }



    @Override
    public void onResume() {
        super.onResume();
        // Like replay, this relies on the player having been created in onCreateView.
        mVodPlayer.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mVodPlayer.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mVodPlayer != null) {
            mVodPlayer.stopPlay(true); // true代表清除最后一帧画面
        }

        if (mPlayerView != null) {
            // Runs after stopPlay, so the player has stopped drawing before the view releases its
            // resources.
            mPlayerView.onDestroy();
        }
    }
}
