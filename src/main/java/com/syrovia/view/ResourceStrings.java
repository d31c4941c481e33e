/*
 * Reads a string resource through the context kept by ResourceHelper, and returns null when there
 * is no context or when the lookup throws.
 */
package com.syrovia.view;

import android.content.Context;

import com.syrovia.common.ResourceHelper;

/* 字符串资源的读取 */
public final class ResourceStrings {

    /* 读取字符串资源；没有Context或者没有该资源时返回null。 */
    public static String get(int id) {
        Context context = ResourceHelper.getContext();
        if (context == null) return null;
        try {
            return context.getString(id);
        } catch (Throwable e) {
            return null;
        }
    }
}
