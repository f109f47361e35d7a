/*
 * Shows an image with Glide and, when delay is positive, schedules message 1601 on the application
 * handler after that delay. The values come from the arguments in onAttach and can be replaced
 * later through loadImage, which reuses the same fragment and view for a new image. showImage does
 * the work for both paths and has no effect until the view exists and a url is set.
 */
package com.mellenor.adplay.activity.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.mellenor.adplay.R;
import com.mellenor.adplay.MellenorApplication;
import com.mellenor.adplay.components.Constants;
import com.mellenor.adplay.utils.GlideUtil;
import com.mellenor.adplay.utils.LogUtil;

public class ImageFragment extends Fragment {
    private static final String TAG = "ImageFragment";
    private String imgUrl;
    private long delay;
    /**
     * True stretches the image to fill the view with FIT_XY, ignoring its aspect ratio; false
     * keeps the ratio and centres it with FIT_CENTER.
     */
    private boolean imageFullScreen;
    private View view;
    private ImageView imageView;

    public ImageFragment() {
    }

    public static ImageFragment newInstance(String imgUrl, long delay, boolean imageFullScreen) {
        ImageFragment fragment = new ImageFragment();
        Bundle args = new Bundle();
        args.putString("imgUrl", imgUrl);
        args.putLong("delay", delay);
        args.putBoolean("imageFullScreen", imageFullScreen);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            imgUrl = bundle.getString("imgUrl");
            delay = bundle.getLong("delay");
            imageFullScreen = bundle.getBoolean("imageFullScreen");
        }
        LogUtil.info(TAG,"onAttach image url={} delay={} fullscreen={}",imgUrl,delay,imageFullScreen);

    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_image, container, false);
        imageView = view.findViewById(R.id.imageView);
        LogUtil.info(TAG,"onCreateView image url={} delay={} fullscreen={}",imgUrl,delay,imageFullScreen);
        // On first creation this shows the values read in onAttach, or those stored by a loadImage
        // call made before the view existed.
        showImage();
        return view;
    }

    /**
     * Lets the same fragment switch images. Before onCreateView, imageView is null, so only the
     * values are stored and onCreateView shows them. They go into the arguments too, which
     * onAttach reads again.
     */
    public void loadImage(String imgUrl,long delay,boolean imageFullScreen) {
        this.imgUrl = imgUrl;
        this.delay = delay;
        this.imageFullScreen = imageFullScreen;
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString("imgUrl", imgUrl);
            bundle.putLong("delay", delay);
            bundle.putBoolean("imageFullScreen", imageFullScreen);
        }
        showImage();
    }

    public String getImgUrl() {
        return imgUrl;
    }

    private void showImage() {
        // A null url shows nothing and leaves any pending 1601 untouched; a null imageView means
        // onCreateView has not run yet.
        if (imgUrl != null && imageView != null) {
            if (imageFullScreen) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }else{
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }

            try {

                RequestOptions options = GlideUtil.createRequestOptions(Constants.SCREEN_WIDTH, Constants.SCREEN_HEIGHT);

                Glide.with(view)
                        .load(imgUrl)
                        .apply(options)
                        .into(imageView);
                // The delay counts from the load request, not from when the image appears. A 1601
                // still pending from an earlier showImage is dropped, so only the latest counts.
                MellenorApplication.getHandler().removeMessages(1601);
                // With a delay of zero or less, the earlier 1601 has just been removed and no new
                // one is scheduled, so the image stays until something else moves on.
                if (delay > 0) {
                    // 1601: current item finished, move on to the next one
                    MellenorApplication.sendMessage(1601, delay);
                }

                LogUtil.info(TAG, "image show start " + imgUrl + " delay=" + delay + " fullscreen=" + imageFullScreen);

            } catch (Exception e) {
                // An exception here is only logged; if it happens before the handler call, no new
                // 1601 is scheduled.
                e.printStackTrace();
                LogUtil.error(TAG, e, "image show error " + e.getMessage() + " - " + e.toString());
            }
        }
    }
}
