/*
 * Validates the body of an "l" link and wraps it as a CodedLink with a one-digit check value.
 * Link.parse calls create with the body it extracted, and create returns null when the body fits
 * none of the accepted shapes. Because the constructor is private, every instance has passed these
 * checks.
 */
package com.syrovia.link;

import android.text.TextUtils;

import com.syrovia.barcode.BarcodeWriter;

import java.util.regex.Pattern;

public final class LabelLink extends CodedLink {
    private LabelLink(String link, String id, String code, String checkASCII, String checkString, int checkValue) {
        super(link, id, code, checkASCII, checkString, checkValue);

    }

    protected static LabelLink create(String link, String id, String code, String checkASCII, String checkString) {
        // Link.parse only passes bodies ending in a digit, so checkValue is 0 to 9. For example,
        // body "BQ1234567" gives checkValue 7 and code "BQ123456".
        int checkValue = code.charAt(code.length() - 1) - '0';
        code = code.substring(0, code.length() - 1);

        // Codes of 32 or 36 characters are tried only as UUIDs. If normalizeUuid returns empty
        // they fall through to null and are never matched against the prefix rules.
        switch (code.length()) {
            case 32:
            case 36:
                String masterId;
                if (!TextUtils.isEmpty(masterId = BarcodeWriter.normalizeUuid(code))) {
                    return new LabelLink(link, id, masterId, checkASCII, checkString, checkValue);
                }
                break;

            default:
                switch (code.charAt(0)) {
                    case 'B':
                        // B and P codes also need an even length, so "BQ123456" (8 characters)
                        // passes while "BQ1234567" (9) is refused.
                        if (((code.length() & 1) != 0)) {
                            return null;
                        }
                        if (!Pattern.matches("^BQ[0-9]{6,12}$", code)) {
                            return null;
                        }
                        break;

                    case 'P':
                        if (((code.length() & 1) != 0)) {
                            return null;
                        }
                        if (!Pattern.matches("^PJBQ[0-9]{8,12}$", code)) {
                            return null;
                        }
                        break;

                    case 'A':
                        // A and G codes need an odd length: "AX1" (3 characters) passes and "AX12"
                        // (4) does not.
                        if (((code.length() & 1) != 1)) {
                            return null;
                        }
                        if (!Pattern.matches("^A[A-Z0-9]{2,12}$", code)) {
                            return null;
                        }
                        break;

                    case 'G':
                        if (((code.length() & 1) != 1)) {
                            return null;
                        }
                        if (!Pattern.matches("^G[A-Z0-9]{2,12}$", code)) {
                            return null;
                        }
                        break;

                    default:
                        return null;
                }
                return new LabelLink(link, id, code, checkASCII, checkString, checkValue);
        }
        return null;
    }
}
