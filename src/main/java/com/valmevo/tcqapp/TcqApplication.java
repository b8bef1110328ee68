/*
 * Keeps a reference to whichever activity resumed most recently, using lifecycle callbacks
 * registered once when the application is created, so code without an activity of its own can
 * reach one through getCurrentActivity.
 */
package com.valmevo.tcqapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class TcqApplication extends Application {
    /**
     * Null until the first activity resumes; no other callback changes it, so it keeps the last
     * resumed activity even after that activity pauses.
     */
    private Activity currentActivity = null;//最近一个回到前台的界面，悬浮窗通过它申请权限

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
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
        });
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
