package com.syrovia.link;

import android.text.TextUtils;

import com.syrovia.barcode.BarcodeWriter;

public final class SmallLink extends CodedLink {
    private SmallLink(String link, String id, String code, String checkASCII, String checkString, int checkValue) {
        super(link, id, code, checkASCII, checkString, checkValue);

    }

    /**
     * The body's final digit becomes checkValue, 0 to 9. The rest must be 32 or 36 characters and
     * normalize through BarcodeWriter.normalizeUuid to a non-empty string, otherwise null is returned.
     */
    protected static SmallLink create(String link, String id, String code, String checkASCII, String checkString) {
        int checkValue = code.charAt(code.length() - 1) - '0';
        code = code.substring(0, code.length() - 1);

        switch (code.length()) {
            case 32:
            case 36:
                if (!TextUtils.isEmpty(code = BarcodeWriter.normalizeUuid(code))) {
                    return new SmallLink(link, id, code, checkASCII, checkString, checkValue);
                }
                break;
        }
        return null;
    }
}
