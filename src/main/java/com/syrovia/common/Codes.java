/*
 * Container for interfaces shared by enums that map to numbers, such as IDzPrinter.AddressType.
 */
package com.syrovia.common;

/* 带有数值编码的类型 */
public interface Codes {

    /* 有数值编码的值，如协议中的枚举值。 */
    interface Coded {
        int value();
    }
}
