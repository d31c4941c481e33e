/*
 * Reads app settings: each getter looks up the preferences on every call and falls back to the
 * caller's default when no Context is available yet.
 */
package com.syrovia.common;

import android.content.Context;
import android.content.SharedPreferences;

/* 应用的配置，保存在应用默认的SharedPreferences中。 */
public final class Config {

    private static SharedPreferences getPreferences() {
        Context context = DzApplication.getContext();
        // The file is the one PreferenceManager uses by default, so settings screens share it.
        return context == null ? null : context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? defValue : preferences.getBoolean(key, defValue);
    }

    /* 读取以名称保存的枚举值；没有保存或者不在values中时返回defValue。 */
    public static <E extends Enum<E>> E getEnum(E[] values, String key, E defValue) {
        SharedPreferences preferences = getPreferences();
        // Enums are stored as their name() text and resolved through EnumUtils, so a renamed
        // constant yields defValue.
        return preferences == null ? defValue : EnumUtils.valueOf(values, preferences.getString(key, null), defValue);
    }
}
