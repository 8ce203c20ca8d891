package com.zenmebex.common.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the live activities: BaseActivity pushes itself in onCreate and takes itself off in
 * finish.
 */
public class AppManager {

    private static final Stack<Activity> activityStack = new Stack<Activity>();

    public static synchronized void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public static synchronized void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }
}
