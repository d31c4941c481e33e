/*
 * Mutable int box with a forgiving decimal parser.
 */
package com.syrovia.common;

/* 整数值的容器，可用作输入输出参数。 */
public final class IntHolder {

    public int value;

    public IntHolder(int value) {
        this.value = value;
    }

    /* 解析十进制整数(允许前后空白)；不是整数时返回null。 */
    public static IntHolder parse(String text) {
        try {
            // Null text or values outside int range, such as "2147483648", yield null instead of
            // throwing.
            return new IntHolder(Integer.parseInt(text.trim()));
        } catch (Throwable e) {
            return null;
        }
    }
}
