/*
 * Keeps one counter that onActivityResumed raises and onActivityPaused lowers. A static exposes
 * it, so code with no application reference, such as a broadcast receiver, can ask whether any
 * activity is showing. The constructor sets that static, so the answer only counts once an
 * instance exists and receives the lifecycle calls.
 */
package com.zenvelix.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the application's activities in the foreground (resumed and not yet paused). The
 * handler that the application registered last is the one asked.
 */
public class ZenvelixLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    /**
     * Replaced by each new instance; while it is null the app reads as not in the foreground.
     */
    private static ZenvelixLifecycleHandler current;
    /**
     * When one activity starts another, the first is paused before the second resumes, so the
     * count dips to 0 between the two calls.
     */
    private int resumed = 0;

    public ZenvelixLifecycleHandler() {
        current = this;
    }

    public static boolean isApplicationInForeground() {
        return current != null && current.resumed > 0;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
