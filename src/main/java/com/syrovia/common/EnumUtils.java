/*
 * Name-based enum lookup that never throws, unlike Enum.valueOf.
 */
package com.syrovia.common;

/* 枚举的工具方法 */
public final class EnumUtils {

    /* 在values中查找名称(name())为name的枚举值；找不到时返回defValue。 */
    public static <E extends Enum<E>> E valueOf(E[] values, String name, E defValue) {
        if (values != null && name != null) {
            for (E value : values) {
                // Matching is exact and case-sensitive; null entries in values are skipped.
                if (value != null && value.name().equals(name)) {
                    return value;
                }
            }
        }
        return defValue;
    }
}
