/*
 * Keeps one shared list of live activities so callers can finish all of them, or all but one
 * class, in a single call. Activities must add and remove themselves; the finish methods call
 * finish() on each entry but never take entries out of the list.
 */
package com.jalsavel.semihealth;

import android.app.Activity;

import com.jalsavel.semihealth.util.KSLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Activity堆栈管理类
 */
public class KSActivityManager {
    /**
     * Created lazily by getInstance on first use and then reused for the life of the process.
     */
    private static KSActivityManager instance;
    /**
     * Keeps insertion order; adding the same activity twice stores it twice, and remove drops only
     * the first match.
     */
    private List<Activity> activityList = new LinkedList<Activity>();
    private String TAG = "KSActivityManager";

    private KSActivityManager() {
    }

    public static KSActivityManager getInstance() {
        if (instance == null) {
            instance = new KSActivityManager();
        }
        return instance;
    }

    /**
     * 添加activity
     */
    public void addActivity(Activity context) {
        activityList.add(context);
        KSLog.print(TAG, "===========addActivity:" + activityList.size());
    }

    public void removeActivity(Activity context) {
        activityList.remove(context);
        KSLog.print(TAG, "===========removeActivity:" + activityList.size());
    }

    /**
     * 关闭所有Activity
     */
    public void finishAll() {
        KSLog.print(TAG, "===========finishAll:" + activityList.size());
        // Iterates over a copy because finish() may lead an activity to call removeActivity, which
        // would change activityList during the loop.
        List<Activity> list = new ArrayList<Activity>();
        list.addAll(activityList);
        for (Activity activity : list) {
            activity.finish();
        }
    }

    /**
     * 关闭除指定类之外的所有Activity
     */
    public void finishAll(Class<?> clazz) {
        KSLog.print(TAG, "===========finishAll:" + activityList.size());
        List<Activity> list = new ArrayList<Activity>();
        list.addAll(activityList);
        for (Activity activity : list) {
            // Compares exact classes, so subclasses of clazz are still finished; a null clazz
            // finishes every activity.
            if (!activity.getClass().equals(clazz)) {
                activity.finish();
            }
        }
    }

}
