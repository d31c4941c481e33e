/*
 * Immutable holder for a parsed hexadecimal int.
 */
package com.syrovia.common;

/* 十六进制文本表示的整数值。 */
public final class Hex {

    public final int value;

    private Hex(int value) {
        this.value = value;
    }

    /* 解析十六进制文本(不带"0x")，如"1F"；不是十六进制数时返回null。 */
    public static Hex parse(String text) {
        try {
            // A sign is accepted, so "-1F" gives -31, but "0x1F", null or "FFFFFFFF" (outside int
            // range) give null.
            return new Hex(Integer.parseInt(text.trim(), 16));
        } catch (Throwable e) {
            return null;
        }
    }
}
