package com.calvotor.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Keeps the activities that are alive, in creation order; the last one is the current activity.
 * The base activities add themselves in onCreate and call finishActivity(this) in onDestroy.
 */
public class AppManager {

    private static AppManager instance;
    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static synchronized AppManager getAppManager() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    /**
     * Returns null when no activity is alive.
     */
    public synchronized Activity currentActivity() {
        return activityStack.isEmpty() ? null : activityStack.lastElement();
    }

    /**
     * Returns the newest live activity of that class, or null.
     */
    public synchronized Activity getActivity(Class<?> cls) {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            Activity activity = activityStack.get(i);
            if (activity.getClass().equals(cls)) {
                return activity;
            }
        }
        return null;
    }

    /**
     * Removes the activity and finishes it unless it is already finishing or destroyed (called
     * from onDestroy, also on a configuration change, it only removes).
     */
    public synchronized void finishActivity(Activity activity) {
        if (activity != null) {
            activityStack.remove(activity);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                activity.finish();
            }
        }
    }

    public synchronized void finishActivity(Class<?> cls) {
        for (Activity activity : new ArrayList<>(activityStack)) {
            if (activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }

    public synchronized void finishAllActivity() {
        for (Activity activity : new ArrayList<>(activityStack)) {
            finishActivity(activity);
        }
        activityStack.clear();
    }

    /**
     * Finishes every activity whose class is not cls.
     */
    public synchronized void finishAllActivityExceptCls(Class<?> cls) {
        List<Activity> list = new ArrayList<>(activityStack);
        for (Activity activity : list) {
            if (!activity.getClass().equals(cls)) {
                finishActivity(activity);
            }
        }
    }
}
