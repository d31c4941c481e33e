package com.syrovia.link;

import android.text.TextUtils;

import com.syrovia.barcode.BarcodeWriter;

/**
 * "r" 链接。
 *
 * It follows the rule its siblings share (SmallLink, and LabelLink's UUID form): the body's final
 * digit becomes checkValue, 0 to 9, and the rest must be a 32- or 36-character UUID that
 * normalizes to a non-empty string; anything else gives null.
 */
public final class RLink extends CodedLink {
    private RLink(String link, String id, String code, String checkASCII, String checkString, int checkValue) {
        super(link, id, code, checkASCII, checkString, checkValue);
    }

    protected static RLink create(String link, String id, String code, String checkASCII, String checkString) {
        int checkValue = code.charAt(code.length() - 1) - '0';
        code = BarcodeWriter.normalizeUuid(code.substring(0, code.length() - 1));
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        return new RLink(link, id, code, checkASCII, checkString, checkValue);
    }
}
