/*
 * Plays a list of Program items as a looping slideshow in a RecyclerView with a
 * LinearLayoutManager. Each scroll or layout callback runs onScrolled, which takes the first
 * visible position and starts that item. Images schedule a jump to the next position after the
 * configured show time; videos jump when their player reports the end or an error, wrapping to
 * position 0 after the last. The player kind, Tencent or Aliyun, is read once in the constructor
 * and decides both which video holder onCreateViewHolder builds and which cast onScrolled uses.
 * Video players are released when their views detach, and on low-memory devices image views are
 * cleared.
 */
package com.mellenor.adplay.activity.carousel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aliyun.player.IPlayer;
import com.bumptech.glide.Glide;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXLiveConstants;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXVodPlayer;
import com.mellenor.adplay.R;
import com.mellenor.adplay.activity.carousel.holder.AliVideoViewHolder;
import com.mellenor.adplay.activity.carousel.holder.ImageViewHolder;
import com.mellenor.adplay.activity.carousel.holder.TxVideoViewHolder;
import com.mellenor.adplay.activity.carousel.listener.OnAdapterScrolledListener;
import com.mellenor.adplay.components.model.Program;
import com.mellenor.adplay.utils.ConfigUtil;
import com.mellenor.adplay.utils.GlideUtil;
import com.mellenor.adplay.utils.LogUtil;
import com.mellenor.adplay.utils.SnapShotUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class CarouselAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "CarouselAdapter";
    /**
     * Both indexes are recomputed on every onScrolled; the delayed image task and the video
     * callbacks read nextIndex when they fire, so they follow the latest scroll rather than the
     * moment they were created.
     */
    private int currentIndex = 0;
    private int nextIndex = 0;
    /**
     * Holds the list given to setPrograms by reference; it must be set before the RecyclerView
     * queries the adapter, since getItemCount and getItemViewType read it without a null check,
     * and resetAdapter clears this same list.
     */
    private List<Program> mediaUrls;

    /**
     * Held weakly; once the context is collected, onScrolled returns early and the image clearing
     * in onViewDetachedFromWindow is skipped.
     */
    private WeakReference<Context> contextRef;
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder currentViewHolder;
    /**
     * The single pending image-advance task, kept so that a newer onScrolled or resetAdapter can
     * cancel it.
     */
    private Runnable scrollImage;
    private LinearLayoutManager layoutManager;
    private OnAdapterScrolledListener onAdapterScrolledListener;
    private boolean isTxPlayer;

    public CarouselAdapter(Context context, RecyclerView recyclerView) {
        this.contextRef = new WeakReference<>(context);
        this.recyclerView = recyclerView;

        // RecyclerView滑动事件监听
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView also calls onScrolled with zero deltas after a layout changes the
                // visible range, so a jump made by scrollToPosition starts the new item through
                // this path.
                CarouselAdapter.this.onScrolled();
            }
        });

        // Read only once here, so the RecyclerView must already have a LinearLayoutManager when
        // the adapter is built.
        this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // 低内存设备脱离窗口即清除图片, 不缓存脱离的条目, 让再次显示的条目总会重新绑定加载
        this.recyclerView.setItemViewCacheSize(0);
        // Fixed for the adapter's lifetime and shared by onCreateViewHolder and onScrolled.
        this.isTxPlayer = ConfigUtil.isTxPlayer(context);
    }

    // RecyclerView滑动回调
    public void onScrolled() {
        currentIndex = layoutManager.findFirstVisibleItemPosition();
        // Wraps to 0 after the last item: with 3 items, position 2 gives next 0 and position 0
        // gives next 1. With no visible item the position is -1, next becomes 0, and no holder is
        // found, so nothing starts.
        nextIndex = currentIndex < getItemCount() - 1 ? currentIndex + 1 : 0;

        if (mediaUrls == null || mediaUrls.size() < 1) {
            return;
        }

        Context context = contextRef.get();
        if (context == null) {
            return;
        }

        LogUtil.info(TAG, "onScrolled mediaUrls={} currentIndex={} nextIndex={}", mediaUrls.size(), currentIndex, nextIndex);

        Program program = null;
        // 获取当前页面
        currentViewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
        if (currentViewHolder != null) {
            program = mediaUrls.get(currentIndex);
            if (currentViewHolder instanceof ImageViewHolder) {  // 图片处理
                int showTime = ConfigUtil.getImageShowTime();
                LogUtil.info(TAG, "【Play Image】 current={} next={} url={}", currentIndex, nextIndex, ((ImageViewHolder) currentViewHolder).getProgram().getUrl());
                // An advance still pending for an earlier call is cancelled first, so only one is
                // ever pending and resetAdapter cancels it.
                if (scrollImage != null) {
                    recyclerView.removeCallbacks(scrollImage);
                }
                scrollImage = new Runnable() {
                    @Override
                    public void run() {
                        scrollToPosition(nextIndex);
                    }
                };

                // showTime goes straight to postDelayed, so it is a delay in milliseconds.
                recyclerView.postDelayed(scrollImage, showTime);
            } else if (currentViewHolder instanceof TxVideoViewHolder || currentViewHolder instanceof AliVideoViewHolder) {
                LogUtil.info(TAG, "【Play Video】 index={} isTxPlayer={}", currentIndex, isTxPlayer);
                if (isTxPlayer) { // 使用腾讯播放器
                    // The cast holds because onCreateViewHolder chose the holder class from the
                    // same isTxPlayer flag.
                    TxVideoViewHolder videoViewHolder = (TxVideoViewHolder) currentViewHolder;
                    String snapFile = SnapShotUtil.getSnapFileName(context, program.getUrl());
                    // An existing snapshot JPG is shown as a cover (unless videos are set to full
                    // screen) and hidden at the first frame; without one, a snapshot is taken at
                    // the first frame and saved under this name, so later plays have a cover.
                    boolean isSnapExits = new File(snapFile).exists();
                    if (isSnapExits && !ConfigUtil.isVideoFullScreen()) {
                        LogUtil.info(TAG, "loadCover txPlayer index={}", currentIndex);
                        videoViewHolder.loadCover(context, snapFile);
                    }
                    videoViewHolder.loadVideo(context, program.getUrl(), new ITXVodPlayListener() {
                        @Override
                        public void onPlayEvent(TXVodPlayer txVodPlayer, int eventId, Bundle param) {
                            // On the first frame, take the first snapshot, or hide the cover if one
                            // exists.
                            if (eventId == TXLiveConstants.PLAY_EVT_RCV_FIRST_I_FRAME) {
                                if (!isSnapExits) {
                                    videoViewHolder.videoPlayer.snapshot(new TXLivePlayer.ITXSnapshotListener() {
                                        @Override
                                        public void onSnapshot(Bitmap bitmap) {
                                            SnapShotUtil.saveBitmapAsJpg(bitmap, snapFile);
                                            LogUtil.info(TAG, "onBindViewHolder txPlayer createSnapshot url={}", snapFile);
                                        }
                                    });
                                } else {
                                    videoViewHolder.hideCover();
                                }
                            } else if (eventId == TXLiveConstants.PLAY_ERR_NET_DISCONNECT || eventId == TXLiveConstants.PLAY_EVT_PLAY_END
                                    || eventId == TXLiveConstants.PLAY_ERR_FILE_NOT_FOUND || eventId == TXLiveConstants.PLAY_ERR_HEVC_DECODE_FAIL) {
                                // With a single item the same player resumes instead of moving;
                                // otherwise the view jumps to nextIndex and this player is
                                // stopped.
                                if (getItemCount() == 1) {
                                    txVodPlayer.resume();
                                } else {
                                    scrollToPosition(nextIndex);
                                    txVodPlayer.stopPlay(true);
                                }
                            }
                        }

                        @Override
                        public void onNetStatus(TXVodPlayer txVodPlayer, Bundle bundle) {}
                    });
                } else {  // 使用阿里播放器
                    AliVideoViewHolder videoViewHolder = (AliVideoViewHolder) currentViewHolder;
                    String snapFile = SnapShotUtil.getSnapFileName(context, program.getUrl());
                    boolean isSnapExits = new File(snapFile).exists();
                    if (isSnapExits && !ConfigUtil.isVideoFullScreen()) {
                        LogUtil.info(TAG, "loadCover aliPlayer index={}", currentIndex);
                        videoViewHolder.loadCover(context, snapFile);
                    }
                    videoViewHolder.loadVideo(context, program.getUrl(), new IPlayer.OnStateChangedListener() {
                        @Override
                        public void onStateChanged(int newState) {
                            // On completion or error a single item restarts from position 0;
                            // otherwise the view moves to nextIndex and this player is released.
                            if (newState == AliVideoViewHolder.PLAY_EVENT_COMPLETION || newState == AliVideoViewHolder.PLAY_EVENT_ERROR) {
                                if (getItemCount() == 1) {
                                    videoViewHolder.aliPlayer.seekTo(0);
                                    videoViewHolder.aliPlayer.start();
                                } else {
                                    scrollToPosition(nextIndex);
                                    videoViewHolder.aliPlayer.release();
                                }
                            }
                        }
                    }, new IPlayer.OnRenderingStartListener() {
                        @Override
                        public void onRenderingStart() {
                            if (!isSnapExits) {
                                // The listener is set before snapshot() is called so that the
                                // captured bitmap reaches it.
                                videoViewHolder.aliPlayer.setOnSnapShotListener(new IPlayer.OnSnapShotListener() {
                                    @Override
                                    public void onSnapShot(Bitmap bitmap, int width, int height) {
                                        SnapShotUtil.saveBitmapAsJpg(bitmap, snapFile);
                                        LogUtil.info(TAG, "onBindViewHolder aliPlayer createSnapshot url={}", snapFile);
                                    }
                                });
                                videoViewHolder.aliPlayer.snapshot();
                            } else {
                                videoViewHolder.hideCover();
                            }
                        }
                    });
                }
            }
        }

        // The listener receives the program only when a holder was found for currentIndex.
        if (onAdapterScrolledListener != null && program != null) {
            onAdapterScrolledListener.onScrolled(program);
        }
    }

    // 滚动到指定位置
    private void scrollToPosition(int nextPosition) {
        // Jumps without animation; the layout that follows triggers onScrolled, which starts the
        // item now first visible.
        recyclerView.scrollToPosition(nextPosition);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // 根据布局类型加载不同的视图文件
        if (viewType == 1) {// VIDEO
            // 视频播放器
            if (isTxPlayer) {
                View view = inflater.inflate(R.layout.view_item_video_tx, parent, false);
                return new TxVideoViewHolder(view);
            } else {
                View view = inflater.inflate(R.layout.view_item_video_ali, parent, false);
                return new AliVideoViewHolder(view);
            }
        } else { // IMAGE
            // 图片播放器
            View view = inflater.inflate(R.layout.view_item_image, parent, false);
            return new ImageViewHolder(view);
        }
    }

    /**
     * 绑定字段
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Program program = mediaUrls.get(position);
        // Only type 2 items are loaded here; videos start from onScrolled once their holder is
        // first visible, and types other than 1 or 2 get an image holder with nothing loaded.
        if (program.getType() == 2) { // IMAGE
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            if (ConfigUtil.isImageFullScreen()) {
                imageHolder.setImageScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                imageHolder.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // 设置图片
            imageHolder.load(program);
            LogUtil.info(TAG, "show Image url={}", program.getUrl());
        }

        // 设置动画效果
        holder.itemView.setAlpha(0.8f);
        holder.itemView.animate().alpha(1.0f).setDuration(100).start();
    }

    public void resetAdapter() {
        if (scrollImage != null && recyclerView != null) {
            // Cancelling first keeps a pending image task from scrolling the emptied list.
            recyclerView.removeCallbacks(scrollImage);
        }
        if (mediaUrls != null) {
            // Empties the caller's list in place, since setPrograms stores the reference.
            mediaUrls.clear();
        }
        notifyDataSetChanged();
    }

    public void stopVideo() {
        try {
            // Releases only the holder found by the latest onScrolled; any exception is printed
            // and swallowed.
            if (currentViewHolder != null) {
                if (currentViewHolder instanceof TxVideoViewHolder) {
                    ((TxVideoViewHolder) currentViewHolder).release();
                } else if (currentViewHolder instanceof AliVideoViewHolder) {
                    ((AliVideoViewHolder) currentViewHolder).release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        try {
            // Together with the zero view cache set in the constructor, a video that scrolls back
            // into view is bound and loaded again.
            if (holder instanceof TxVideoViewHolder) {
                ((TxVideoViewHolder) holder).release();
                LogUtil.info(TAG, "onViewDetachedFromWindow released TxVideoViewHolder");
            } else if (holder instanceof AliVideoViewHolder) {
                ((AliVideoViewHolder) holder).release();
                LogUtil.info(TAG, "onViewDetachedFromWindow released AliVideoViewHolder");
            } else if (holder instanceof ImageViewHolder) {
                // 低内存设备: 滚出屏幕即释放 Glide 持有的图片, 避免内存占用过高;
                // 高内存设备不做处理, 交由 Glide 自行管理.
                Context context = contextRef.get();
                if (context != null && !GlideUtil.isHighMemDevice(context)) {
                    Glide.with(context).clear(((ImageViewHolder) holder).getImageView());
                    LogUtil.info(TAG, "onViewDetachedFromWindow Glide.clear ImageViewHolder (low-mem device)");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The program type serves directly as the view type read by onCreateViewHolder.
        return mediaUrls.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return mediaUrls.size();
    }

    public void setPrograms(List<Program> programs) {
        this.mediaUrls = programs;
        notifyDataSetChanged();
    }

    public void setOnAdapterScrolledListener(OnAdapterScrolledListener onScrolledListener) {
        // Called from onScrolled with the program at the first visible position.
        this.onAdapterScrolledListener = onScrolledListener;
    }
}
