/*
 * Process-wide registry of live activities: BaseActivity adds each one in onCreate and removes it
 * in onDestroy, and finishAllActivity closes all of them at once. Every method is synchronized on
 * the single instance, so two threads never change the list together through these methods.
 */
package com.mellenor.adplay.activity.base;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存活的Activity，用于一次性关闭全部页面
 */
public class ActvityContainer {

    private static final String TAG = "ActvityContainer";
    private static final ActvityContainer instance = new ActvityContainer();

    private final List<Activity> activityList = new ArrayList<>();

    private ActvityContainer() {
    }

    public static ActvityContainer getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityList.add(activity);
    }

    public synchronized void removeActivity(Activity activity) {
        activityList.remove(activity);
    }

    /**
     * 关闭所有记录的Activity
     */
    public synchronized void finishAllActivity() {
        // 复制一份再遍历，finish后onDestroy会移除自身
        for (Activity activity : new ArrayList<>(activityList)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared right away rather than waiting for each onDestroy, so the list is empty on
        // return.
        activityList.clear();
    }
}
