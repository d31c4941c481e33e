/*
 * Lazily creates one Handler on the main Looper, under a lock, and returns that same instance on
 * every later call.
 */
package com.syrovia.view;

import android.os.Handler;
import android.os.Looper;

/* 界面(主)线程的Handler */
public final class UiThread {

    private static Handler handler = null;

    /* 获取主线程Looper上的Handler，第一次调用时创建。 */
    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
