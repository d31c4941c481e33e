/*
 * Turns values into debug text: Integer values print as uppercase hex with a 0x prefix.
 * formatStyled prefers the name of the first code in kind whose value matches and falls back to
 * that hex form.
 */
package com.syrovia.common;

/* 调试信息中数值的显示 */
public final class ValueFormatter {

    /* 整数按十六进制显示，如标志位 0x1F；其它值按String.valueOf显示。 */
    public static String format(Object value) {
        return (value instanceof Integer) ? String.format("0x%X", value) : String.valueOf(value);
    }

    /* 显示数值在kind中对应的名称，withValue时附上数值，如 "BLE(0x14)"；没有对应名称时只显示数值。 */
    public static String formatStyled(int value, boolean withValue, FormatStyle.Kind kind) {
        for (Codes.Coded code : kind.codes) {
            if (code.value() == value) {
                return withValue ? code + "(" + format(value) + ")" : code.toString();
            }
        }
        return format(value);
    }
}
