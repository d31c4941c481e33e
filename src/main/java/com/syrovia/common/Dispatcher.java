/*
 * Fans events out to listeners: dispatch runs the listener loop on the caller's thread until init
 * supplies a Handler, and posts it to that Handler afterwards. The two static array helpers are
 * independent of dispatching.
 */
package com.syrovia.common;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 应用事件的分发器：事件在init()给定的Handler线程上交给登记的监听者。
 * DzApplication发出的事件：2 为新的可见性(DzApplication.Visibility)，3 为新的激活Activity(可为null)。
 */
public final class Dispatcher {

    /* 事件的监听者 */
    public interface Listener {
        void onEvent(int event, Object arg);
    }

    /**
     * Copy-on-write, so a listener may be added while a dispatch is iterating; that dispatch does
     * not see it.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private volatile Handler handler = null;

    /* 设置分发事件所用的Handler。 */
    public void init(Handler handler) {
        this.handler = handler;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /* 分发事件；init()之前在调用者的线程上直接分发。 */
    public void dispatch(final int event, final Object arg) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onEvent(event, arg);
                }
            }
        };
        // Read once so the null test and the post use the same Handler even if init runs
        // concurrently.
        Handler h = handler;
        if (h == null) {
            task.run();
        } else {
            h.post(task);
        }
    }

    /* 数组中是否有与value相等(equals，null等于null)的元素。 */
    public static boolean contains(Object[] array, Object value) {
        if (array == null) return false;
        for (Object item : array) {
            if (value == null ? item == null : value.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /* 数组是否为null或者没有元素。 */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length <= 0;
    }
}
