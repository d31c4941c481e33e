/*
 * Ties each formatting kind to the coded values it may display.
 */
package com.syrovia.common;

import com.syrovia.printer.IDzPrinter;

/* 数值的显示方式，见ValueFormatter.formatStyled。 */
public final class FormatStyle {

    /* 数值所表示的类型，每种类型列出它的编码值。 */
    public enum Kind {
        /**
         * Compiles only because AddressType implements Codes.Coded.
         */
        ADDRESS_TYPE(IDzPrinter.AddressType.values());

        final Codes.Coded[] codes;

        Kind(Codes.Coded[] codes) {
            this.codes = codes;
        }
    }
}
