/*
 * Parses a short-link URL on one fixed host into a typed link and verifies its check character.
 * parse normalizes the URL and takes a type code and an id from the path. It checks the id's last
 * character with computeCheckChar, then splits off one or two check letters and a body. The body
 * goes to the create method of PrinterLink, LabelLink, RLink or SmallLink for type-specific
 * checks. checksum is also used by PrinterLink.isValid against a MAC string.
 */
package com.syrovia.link;

import android.text.TextUtils;

import com.syrovia.common.StringUtils;

import java.net.URL;

public class Link {
    public final String link, id, code, checkASCII, checkString;

    protected Link(String link, String id, String code, String checkASCII, String checkString) {
        this.link = link;
        this.id = id;
        this.code = code;
        this.checkASCII = checkASCII;
        this.checkString = checkString;
    }

    // 根据类型和编号计算校验字符
    private static char computeCheckChar(String code, String id) {
        if (TextUtils.isEmpty(code)) {
            return 0;
        }
        if (TextUtils.isEmpty(id)) {
            return 0;
        }

        int checkIndex;
        if ("p".equalsIgnoreCase(code)) {
            checkIndex = 51;
        } else {
            code = StringUtils.toUpperCase(code);
            id = StringUtils.toUpperCase(id);
            checkIndex = 25;
        }
        // Type "p" keeps case and uses modulus 51, giving 'A' to 'Z' then 'a' to 'y'. Other types
        // are uppercased and use modulus 25, giving 'A' to 'Y'.
        if ((checkIndex = (checksum(code) * 17 + checksum(id) * 19) % checkIndex) < 0) {
            return 0;
        }

        if (checkIndex < 26) {
            return (char) ('A' + checkIndex);
        }

        if (checkIndex < 52) {
            return (char) ('a' + (checkIndex - 26));
        }

        if (checkIndex < 62) {
            return (char) ('0' + (checkIndex - 52));
        }

        if (checkIndex == 62) {
            return '-';
        }

        if (checkIndex == 63) {
            return '_';
        }

        return 0;
    }

    /**
     * Each character is weighted by 17 + 13*i (17, 30, 43, …). For "AB": 65*17 + 66*30 = 3085, and
     * 3085 % 253 = 49.
     */
    public static int checksum(String str) {
        if (TextUtils.isEmpty(str)) {
            return 0;
        }
        int value = 0;
        for (int i = 0; i < str.length(); ++i) {
            value += str.charAt(i) * (17 + i * 13);
        }
        return (value % 253);
    }

    public static Link parse(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        str = str.trim();
        // Input missing only the leading 'h' of the scheme is repaired before URL parsing.
        if (StringUtils.startsWithIgnoreCase(str, "ttps://shortlink.example/l/")) {
            str = "h" + str;
        }

        URL url;
        try {
            url = new URL(str);
            // Hosts are compared case-insensitively, and any other host gives null. A malformed
            // URL throws and is caught at the end.
            if (!StringUtils.isEqualIgnoreCase("shortlink.example", url.getHost())) {
                return null;
            }

            str = url.getPath();
            if (TextUtils.isEmpty(str)) {
                return null;
            }
            // Leading and trailing slashes are stripped so the split yields no empty outer
            // segments.
            while (str.startsWith("/")) {
                str = str.substring(1);
            }
            while (str.endsWith("/")) {
                str = str.substring(0, str.length() - 1);
            }
            String[] splits;
            if ((splits = StringUtils.splitByChar(str, '/')) == null || splits.length <= 0) {
                return null;
            }
            String code = null, id = null;
            // A single segment is an id of type "p". With two or more segments, the first (at most
            // 2 characters, lowercased) is the type and the second is the id; later segments are
            // ignored.
            if (splits.length == 1) {
                if (TextUtils.isEmpty(splits[0])) {
                    return null;
                }
                code = "p";
                id = splits[0];
            } else {
                if (TextUtils.isEmpty(splits[0]) || splits[0].length() > 2) {
                    return null;
                }
                if (TextUtils.isEmpty(splits[1])) {
                    return null;
                }
                code = StringUtils.toLowerCase(splits[0]);
                id = splits[1];
            }
            // The query string, possibly null, is passed on to create as checkString.
            str = url.getQuery();

            if (TextUtils.isEmpty(id)) {
                return null;
            }
            // At least 4 characters guarantee that index checkIndex - 2 exists and that the body
            // left after splitting is non-empty.
            if (id.length() < 4) {
                return null;
            }
            // Non-"p" ids are uppercased, so their check character matches regardless of input
            // case. For "p" ids the case must match exactly.
            if (!"p".equalsIgnoreCase(code)) {
                id = StringUtils.toUpperCase(id);
            }
            // 最后一位为校验字符
            int checkIndex = id.length() - 1;
            if (computeCheckChar(code, id.substring(0, checkIndex)) != id.charAt(checkIndex)) {
                return null;
            }
            String checkLetter;
            String body;
            // When the character two before the check is not a digit, two check letters are taken:
            // "1234XYQ" gives body "1234" and checkLetter "XY". Otherwise one letter is taken:
            // "12345XQ" gives body "12345" and checkLetter "X".
            if (!Character.isDigit(id.charAt(checkIndex - 2))) {
                body = id.substring(0, checkIndex - 2);
                checkLetter = id.substring(checkIndex - 2, checkIndex);
                if (!Character.isAlphabetic(checkLetter.charAt(0))) {
                    return null;
                }
            } else {
                checkLetter = id.substring(checkIndex - 1, checkIndex);
                body = id.substring(0, checkIndex - 1);
            }
            // The body must end in a digit, because the create methods read that digit as their
            // check value.
            if (!Character.isDigit(body.charAt(body.length() - 1))) {
                return null;
            }

            if ("p".equalsIgnoreCase(code)) {
                return PrinterLink.create("p", id, body, checkLetter, str);
            }

            if ("l".equalsIgnoreCase(code)) {
                return LabelLink.create("l", id, body, checkLetter, str);
            }

            if ("r".equalsIgnoreCase(code)) {
                return RLink.create("r", id, body, checkLetter, str);
            }

            if ("sl".equalsIgnoreCase(code)) {
                return SmallLink.create("sl", id, body, checkLetter, str);
            }

            return null;
        } catch (Throwable e) {
            return null;
        }
    }
}
