/*
 * Lenient boolean parsing for text settings.
 */
package com.syrovia.common;

/* 布尔值的工具方法 */
public final class BooleanUtils {

    /* 解析"true"/"false"(不分大小写)或"1"/"0"；其它值(含null)返回defValue。 */
    public static boolean parse(String text, boolean defValue) {
        if (text == null) return defValue;
        // Surrounding whitespace is ignored, so " TRUE " gives true, while "yes" or "" fall back
        // to defValue.
        text = text.trim();
        if (text.equalsIgnoreCase("true") || text.equals("1")) return true;
        if (text.equalsIgnoreCase("false") || text.equals("0")) return false;
        return defValue;
    }
}
