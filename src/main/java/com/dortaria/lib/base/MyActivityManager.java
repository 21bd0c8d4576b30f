/*
 * Tracks live activities in one process-wide stack so that code can reach the top screen, finish
 * selected screens or close everything and end the process. Activities push themselves in onCreate
 * and remove themselves in onDestroy through addActivity and removeActivity. The remove methods
 * only drop stack entries, while the finish methods also call Activity.finish(). Every method
 * locks on the stack, and nested calls reuse the same lock because Java monitors are reentrant.
 */
package com.dortaria.lib.base;

import android.app.Activity;

import java.util.Stack;

/**
 * 描述：activity栈管理
 */

@SuppressWarnings("all")
public class MyActivityManager {
    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private MyActivityManager() {
    }

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile MyActivityManager instance = null;

    /**
     * 单例
     */
    public static MyActivityManager getInstance() {
        // The first check avoids locking once the instance exists, and the second check inside the
        // lock stops two threads from both creating one.
        if (instance == null) {
            synchronized (MyActivityManager.class) {
                if (instance == null) {
                    instance = new MyActivityManager();
                }
            }
        }
        return instance;
    }

    /**
     * Static, so every instance shares one stack. The top of the stack is the most recently added
     * activity.
     */
    private static final Stack<Activity> activities = new Stack<>();

    public void removeTopActivity() {
        synchronized (activities) {
            // lastElement throws NoSuchElementException on an empty stack, so callers need at
            // least one entry.
            Activity activity = activities.lastElement();
            if (activity != null) {
                // Only drops the entry and leaves the activity running.
                activities.pop();
            }
        }
    }

    public void removeActivity(Activity activity) {
        if (activity != null) {
            synchronized (activities) {
                activities.remove(activity);
            }
        }
    }

    public void finishTopActivity() {
        synchronized (activities) {
            Activity activity = activities.lastElement();
            if (activity != null) {
                activity.finish();
                activities.pop();
            }
        }
    }

    public void finishActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
            synchronized (activities) {
                activities.remove(activity);
            }
        }
    }

    public void addActivity(Activity activity) {
        synchronized (activities) {
            activities.add(activity);
        }
    }

    public void finishAllActivitiesExcept(Class clazz) {
        synchronized (activities) {
            // 从栈顶向下遍历，跳过 clazz 类型的 activity
            int index = activities.size() - 1;
            while (activities.size() > 1 && index >= 0) {
                Activity activity = activities.get(index);
                if (activity == null) {
                    activities.remove(index);
                    break;
                }
                if (!activity.getClass().equals(clazz)) {
                    // finishActivity also removes the entry, so the stack shrinks as index falls.
                    // Example: [A(clazz), B, C] finishes C, then B, leaving size 1 and ending the
                    // loop with [A].
                    finishActivity(activity);
                }
                index--;
            }
        }
    }

    public void finishAllActivities() {
        synchronized (activities) {
            // Each finishTopActivity call pops one entry, so the loop ends when the stack is empty
            // or a null top entry is popped.
            while (!activities.isEmpty()) {
                Activity activity = getTopActivity();
                if (activity == null) {
                    activities.pop();
                    break;
                }
                finishTopActivity();
            }
        }
    }

    public void exitApp() {
        finishAllActivities();
        try {
            // finishAllActivities runs first so each screen gets its finish call before the
            // process ends with status 0.
            System.exit(0);
        } catch (Exception e) {

        }
    }

    public boolean isActivityStackEmpty() {
        synchronized (activities) {
            return activities.isEmpty();
        }
    }

    public Activity getTopActivity() {
        synchronized (activities) {
            // Throws NoSuchElementException when the stack is empty; isActivityStackEmpty can be
            // checked first.
            return activities.lastElement();
        }
    }

}
