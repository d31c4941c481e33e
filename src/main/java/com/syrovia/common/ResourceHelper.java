/*
 * A settable Context override for resource lookups, shared process-wide.
 */
package com.syrovia.common;

import android.content.Context;

/* 读取资源所用的Context；没有设置(null)时使用应用的Context。 */
public final class ResourceHelper {

    private static volatile Context context = null;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        // Read once so the null test and the return see the same value.
        Context ctx = context;
        return ctx != null ? ctx : DzApplication.getContext();
    }
}
