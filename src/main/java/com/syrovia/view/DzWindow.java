/*
 * Keeps the currently resumed Activity in a static field, updated by lifecycle callbacks
 * registered on the Application. It can also restart the app's launch Activity. getActiveActivity
 * returns null until register has been called and some Activity has resumed.
 */
package com.syrovia.view;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.syrovia.common.DzApplication;

/* 应用界面(Activity)的跟踪和切换 */
public final class DzWindow {

    /**
     * Volatile because the lifecycle callbacks write it on the main thread, while
     * getActiveActivity may be read from other threads.
     */
    private static volatile Activity activeActivity = null;

    /* 在应用中登记Activity的生命周期回调，以跟踪激活的Activity。 */
    public static void register(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                activeActivity = activity;
            }

            public void onActivityPaused(Activity activity) {
                // Clears the field only if the pausing Activity is the recorded one. For example,
                // if A pauses after B has already resumed, B stays recorded.
                if (activeActivity == activity) {
                    activeActivity = null;
                }
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /* 当前激活(已resume且未pause)的Activity；没有时返回null。 */
    public static Activity getActiveActivity() {
        return activeActivity;
    }

    /* 回到应用的主(启动)Activity，清除它上面的Activity。 */
    public static void backToMainActivity() {
        Context context = DzApplication.getContext();
        // A null context or a missing launch intent leaves the intent null, so nothing is started.
        Intent intent = context == null ? null : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK allows starting from a non-Activity context. CLEAR_TOP finishes the
            // Activities above an existing instance of the launch Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }
}
