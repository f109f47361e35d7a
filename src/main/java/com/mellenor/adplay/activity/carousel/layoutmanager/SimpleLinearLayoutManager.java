/*
 * LinearLayoutManager that reports it can scroll in neither direction, so a RecyclerView using it
 * ignores user drags on both axes.
 */
package com.mellenor.adplay.activity.carousel.layoutmanager;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * 全屏轮播用的LinearLayoutManager：禁止用户触摸滑动，只能通过scrollToPosition切换
 */
public class SimpleLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "SimpleLinearLayoutManager";

    public SimpleLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    public boolean canScrollVertically() {
        return false;
    }
}
