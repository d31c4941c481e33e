/*
 * Creates the UI-thread Handler ahead of use, and finds the first view of a given class in a view
 * tree. The search checks a view itself before its children, then goes depth-first in child order,
 * so a match near the front of the tree wins over one higher up but further along.
 */
package com.syrovia.view;

import android.view.View;
import android.view.ViewGroup;

/* 界面的工具方法 */
public final class ViewUtil {

    /* 预先创建界面线程的Handler。 */
    public static void init() {
        UiThread.getHandler();
    }

    /* 在view及其子孙中(先深)查找第一个cls类型的View；没有时返回null。 */
    public static <T extends View> T findViewByClass(View view, Class<T> cls) {
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T child = findViewByClass(group.getChildAt(i), cls);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
