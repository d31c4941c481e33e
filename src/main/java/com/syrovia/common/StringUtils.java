/*
 * Gathers null-tolerant string helpers for comparison, case conversion, substrings, key=value
 * splitting, NUL-terminated byte decoding, MAC address formatting, delimiter splitting and version
 * ordering. An instance is a mutable holder whose value field splitKeyValue fills like an
 * out-parameter. Its equals and hashCode treat null and the empty string as the same text. The
 * static initializer passes several string resources through mapChars when the class loads.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.syrovia.barcode.BarcodeWriter;

import java.util.Comparator;
import java.util.Locale;

/* 字符串的工具方法 */
@SuppressLint("DefaultLocale")
public final class StringUtils {

    // 字符串
    public String value = null;

    // 是否为空的字符串("")或者null。
    public static boolean isEmpty(CharSequence item) {
        // True for null or for a length of 0.
        return TextUtils.isEmpty(item);
    }

    // 是否相等(使用equals方法)
    public static boolean isEqual(CharSequence lhs, CharSequence rhs) {
        if (lhs == null)
            return rhs == null;
        // Both null counts as equal. lhs.equals decides the rest, so a String and a StringBuilder
        // holding the same characters are not equal.
        return lhs == rhs || lhs.equals(rhs);
    }

    // 是否相等(使用equalsIgnoreCase方法)
    public static boolean isEqualIgnoreCase(String lhs, String rhs) {
        if (lhs == null)
            return rhs == null;
        return (lhs == rhs) || lhs.equalsIgnoreCase(rhs);
    }

    // 比较两个字符串(null值小于非null值)
    public static int compare2(String lhs, String rhs) {
        // null sorts before any string: compare2(null, "a") is -1 and compare2(null, null) is 0.
        if (lhs == null)
            return rhs == null ? 0 : -1;
        else if (rhs == null)
            return 1;
        else
            return lhs.compareTo(rhs);
    }

    // 比较两个字符串(null值小于非null值)
    public static int compareIgnoreCase(String lhs, String rhs) {
        if (lhs == null)
            return rhs == null ? 0 : -1;
        else if (rhs == null)
            return 1;
        else
            return lhs.compareToIgnoreCase(rhs);
    }

    // 是否有前置字符串
    public static boolean startsWithIgnoreCase(String str, String prefix) {
        if ((str == null) || (prefix == null))
            return false;
        int prefixLength = prefix.length();
        if (str.length() < prefixLength)
            return false;
        // The length test comes first, so a prefix longer than str returns false without calling
        // regionMatches.
        return str.regionMatches(true, 0, prefix, 0, prefixLength);
    }

    // 获取确认有效的字符串
    public static String nullToEmpty(final String string) {
        return (string == null) ? "" : string;
    }

    /* 下面的substring，最后一个值使用的是下标+1 */
    public static String substring(String text, int startIndex, int endIndex) {
        // null or "" is returned unchanged and a start at or past the length gives "". A negative
        // endIndex, or one at or past the length, means the rest of the string, so ("abcdef", 2,
        // -1) gives "cdef" and ("abcdef", 2, 4) gives "cd". A negative startIndex or one above
        // endIndex makes String.substring throw.
        if (isEmpty(text))
            return text;
        if (startIndex >= text.length())
            return "";
        if ((endIndex < 0) || (endIndex >= text.length()))
            return text.substring(startIndex);
        else
            return text.substring(startIndex, endIndex);
    }

    /**
     * Strings of two characters or fewer are returned whole, so "abcd" gives "cd".
     */
    public static String lastTwoChars(String str, int i) {
        if (str == null) return null;
        else if (2 >= str.length())
            return str;
        else return str.substring(str.length() - 2);
    }

    // 转大写
    public static String toUpperCase(String str) {
        if (isEmpty(str))
            return str;
        // The device's default locale decides the mapping, so results can differ between locales
        // such as Turkish.
        return str.toUpperCase(Locale.getDefault());
    }

    // 转小写
    public static String toLowerCase(String str) {
        if (isEmpty(str))
            return str;
        return str.toLowerCase(Locale.getDefault());
    }

    // 转大写，空值
    public static String toUpperOrEmpty(String s) {
        // Unlike toUpperCase, null becomes "".
        return isEmpty(s) ? "" : toUpperCase(s);
    }

    // 按固定的字符映射表替换字母、数字、'_'和'$'
    private static String mapChars(String src) {
        if (isEmpty(src)) return src;
        StringBuilder sb = new StringBuilder(src.length());
        for (int i = 0; i < src.length(); i++) {
            char ch = src.charAt(i);
            // Digits map to 0-9, 'A'-'Z' to 10-35, 'a'-'z' to 36-61, '_' to 62 and '$' to 63. For
            // example, 'C' gives index 12, and each index selects one character of the
            // 64-character table.
            int index = ch >= '0' && ch <= '9' ? ch - '0' : (ch >= 'A' && ch <= 'Z' ? ch - 'A' + 10 : (ch >= 'a' && ch <= 'z' ? ch - 'a' + 36 : (ch == '_' ? 62 : (ch == '$' ? 63 : -1))));
            if (index >= 0)
                ch = "BgZvPNjyXiH0fJGoEAuDkxR5U4bMrhOsa8_2WQznmC1T96KqedFwlSV$I3pL7cYt".charAt(index);
            // Characters outside those ranges, such as spaces or punctuation, are copied
            // unchanged.
            sb.append(ch);
        }
        return sb.toString();
    }

    static {
        // Test to map characters in strings.
        mapChars(BarcodeWriter.getStringResource(ResourceIds.Strings.first, ""));
        mapChars(BarcodeWriter.getStringResource(ResourceIds.Strings.second, ""));
        mapChars(BarcodeWriter.getStringResource(ResourceIds.Strings.third, ""));
        mapChars(BarcodeWriter.getStringResource(ResourceIds.Strings.fourth, ""));
        mapChars(BarcodeWriter.getStringResource(ResourceIds.Strings.fifth, ""));
        mapChars(BarcodeWriter.getStringResource(ResourceIds.Strings.sixth, ""));
        mapChars(BarcodeWriter.getStringResource(ResourceIds.Strings.seventh, ""));
        Logger.getLogger("DzCommon");

        // 泛型比较(null值小于非null值)
        new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return compare2(lhs, rhs);
            }
        };
        new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return compare2(rhs, lhs);
            }
        };
        // 没有大小写的字符串比较(null值小于非null值)
        new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return compareIgnoreCase(lhs, rhs);
            }
        };
        new Comparator<String>() {
            public int compare(String lhs, String rhs) {
                return compareIgnoreCase(rhs, lhs);
            }
        };
    }

    // 获取字符串
    @Override
    public String toString() {
        // Never returns null; a null value prints as "".
        return nullToEmpty(value);
    }

    // 获取哈希表中的key值
    @Override
    public int hashCode() {
        // null hashes like "", which matches equals, where null and "" are equal.
        return value == null ? "".hashCode() : value.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // A null argument equals a holder whose value is empty. Another holder or a String is
        // equal when both texts are empty or both match exactly. Any other type falls back to
        // identity.
        if (o == null) {
            return isEmpty(value);
        } else if (o instanceof StringUtils) {
            StringUtils so = (StringUtils) o;
            if (so == null)
                return isEmpty(value);
            else if (isEmpty(value))
                return isEmpty(so.value);
            else if (isEmpty(so.value))
                return false;
            else
                return value.equals(so.value);
        } else if (o instanceof String) {
            String sl = (String) o;
            if (isEmpty(sl))
                return isEmpty(value);
            else if (isEmpty(value))
                return false;
            else
                return value.equals(sl);
        } else {
            return super.equals(o);
        }
    }

    /**
     * Splits at the first '=' only and trims both sides, so " a = b=c " gives key "a" and value
     * "b=c", and text without '=' becomes the key with a null value. Both holders must be
     * non-null, and only a null str returns false.
     */
    public static boolean splitKeyValue(String str, StringUtils key, StringUtils value) {
        if (str == null) return false;
        int pos = str.indexOf('=');
        if (pos < 0) {
            key.value = str.trim();
            value.value = null;
        } else {
            key.value = str.substring(0, pos).trim();
            value.value = str.substring(pos + 1).trim();
        }

        return true;
    }

    /* 读取以'\0'结尾的C语言字符串。nLength是读取的结束位置。
     * nOffset是输入输出参数：输入时为字符串起始位置；读取到'\0'时，指向'\0'的下一个位置，否则指向nLength。
     */
    public static String readCString(byte[] data) {
        // data must be non-null, because data.length is read before the full overload checks it.
        return readCString(data, new IntHolder(0), data.length, null);
    }

    public static String readCString(byte[] data, int nOffset, int nLength) {
        return readCString(data, new IntHolder(nOffset), nLength, null);
    }

    public static String readCString(byte[] data, IntHolder nOffset, int nLength, String encoding) {
        // Any range outside 0 <= offset <= nLength <= data.length returns null and leaves nOffset
        // unchanged.
        if ((data == null) || (nOffset.value < 0) || (nOffset.value > nLength) || (nLength > data.length)) {
            return null;
        }

        String ret = null;

        try {
            int offset = nOffset.value;
            int length = nLength;
            // With no NUL found, the position ends at nLength, so the whole range is consumed.
            nOffset.value = nLength; // 默认不成功时，偏移位置指向尾部。

            for (int i = offset; i < length; ++i) {
                if (data[i] == 0) {
                    // 是字符串结尾。
                    length = i;
                    nOffset.value = i + 1; // 偏移指向'\0'的下一个位置
                    break;
                }
            }

            if (isEmpty(encoding)) {
                encoding = DzApplication.getCharsetName();
            }
            // For {'a','b',0,'c'} from offset 0 with nLength 4, this gives "ab" and sets nOffset
            // to 3. A second call from 3 gives "c" and sets nOffset to 4.
            ret = new String(data, offset, length - offset, encoding);
        } catch (Throwable e) {
            // A failed decode, for example an unsupported encoding name, returns null, but nOffset
            // has already been moved.
            e.printStackTrace();
        }

        return ret;
    }

    // 是否有效的物理地址。
    public static boolean isValidMac(String mac) {
        // Only empty text and the all-zero address are rejected; the text's format is not checked.
        if (isEmpty(mac))
            return false;

        if (mac.equalsIgnoreCase("00:00:00:00:00:00"))
            return false;

        return true;
    }

    // 将字节中读取的地址进行格式化。
    private static String formatMac(byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
        // Masking with 0xFF turns each signed byte into 0-255, so byte -1 prints as "FF".
        return String.format("%02X:%02X:%02X:%02X:%02X:%02X", //
                b1 & 0xFF, b2 & 0xFF, b3 & 0xFF, // 各字节的含义。
                b4 & 0xFF, b5 & 0xFF, b6 & 0xFF);
    }

    // 将字节中读取的地址进行格式化。
    public static String formatMac(final byte[] MacAddr) {
        // Arrays shorter than 6 bytes give null, and bytes after the sixth are ignored.
        if ((MacAddr == null) || (MacAddr.length < 6)) {
            return null;
        }

        return formatMac(MacAddr[0], MacAddr[1], MacAddr[2],
                MacAddr[3], MacAddr[4], MacAddr[5]);
    }

    // 将字节中读取的地址进行格式化。
    public static String formatMacAt(final byte[] data, int offset) {
        // Six bytes starting at offset must fit inside data, otherwise the result is null.
        if ((data == null) || (offset < 0) || ((offset + 6) > data.length)) {
            return null;
        }

        return formatMac(data[offset + 0], data[offset + 1], data[offset + 2],
                data[offset + 3], data[offset + 4], data[offset + 5]);
    }

    /**
     * Gives the smallest first-occurrence index over all search characters, so ("a=b;c", ";=")
     * gives 1. The result is -1 when none occurs or either argument is empty.
     */
    public static int indexOfAny(String str, String searchChars) {
        if (StringUtils.isEmpty(str) || StringUtils.isEmpty(searchChars)) {
            return -1;
        }

        int ret = -1;
        for (int i = 0, count = searchChars.length(); i < count; ++i) {
            int index = str.indexOf(searchChars.charAt(i), 0);
            if ((index >= 0) && ((ret < 0) || (ret > index)))
                ret = index;
        }

        return ret;
    }

    public static String[] splitByDelimiters(String src) {
        if (src == null)
            return null;

        String delimiters = "\\|;,\u3001";
        if (StringUtils.isEmpty(delimiters))
            return new String[]{src.toString()};

        String regex = "";
        for (int i = 0, count = delimiters.length(); i < count; ++i) {
            regex += "|" + delimiters.charAt(i);
        }

        // The built pattern is [\||;|,|U+3001]. Inside the brackets the backslash escapes the
        // first '|' and the joining '|' characters are literal, so splits happen on '|', ';', ','
        // and U+3001. String.split drops trailing empty fields, so "a,b;;c|" gives a, b, "", c.
        return src.split("[" + regex.substring(1) + "]");
    }

    public static String[] splitByChar(String src, char delimiter) {
        if (src == null)
            return null;

        // The brackets make metacharacters such as '.' or '|' split literally, and trailing empty
        // fields are dropped.
        return src.split("[" + delimiter + "]");
    }

    // 填充字符
    public static String zeros(char c, int count) {
        // Repeats any character c count times; a count of 0 or less gives "".
        if (count <= 0) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder(count);
            for (int i = 0; i < count; ++i)
                sb.append(c);
            return sb.toString();
        }
    }

    // 两个字段的版本号中，第一个字段长度的上限(不含)。
    private static final int kDeviceTypeVersionDigits = 4;

    // 比较版本号
    public static int compareVersion(String version1, String version2) {
        // Empty or null versions sort before any non-empty one.
        if (StringUtils.isEmpty(version1)) {
            return StringUtils.isEmpty(version2) ? 0 : -1;
        } else if (StringUtils.isEmpty(version2)) {
            return 1;
        }

        // 比较原字符串。如果正好相等，则可以判断是同一个版本。
        int compare = version1.compareToIgnoreCase(version2);

        if (compare == 0) {
            return 0;
        }

        // 以第二个小数点为界，分为前部(vp)和后部(vs)；先比较后部，再比较前部。
        int vIndex1 = version1.indexOf('.');
        // This is the index of the second dot, or -1 when there is none; it sets where the front
        // part ends.
        int vIndex11 = vIndex1 < 0 ? -1 : version1.indexOf('.', vIndex1 + 1);

        int vIndex2 = version2.indexOf('.');
        int vIndex22 = vIndex2 < 0 ? -1 : version2.indexOf('.', vIndex2 + 1);

        String vs1 = null, vp1 = null;
        String vs2 = null, vp2 = null;

        // "1.2.345" splits into front "1.2" and back "345". "12.5", whose dot is before index 4,
        // is all front. "12345.6" or "7" is all back.
        if (vIndex11 >= 0) {
            // 三个字段以上(含三个)
            vp1 = version1.substring(0, vIndex11).trim();
            vs1 = version1.substring(vIndex11 + 1).trim();
        } else if ((vIndex1 >= 0) && (vIndex1 < kDeviceTypeVersionDigits)) {
            // 仅有两个字段
            vp1 = version1.trim();
        } else {
            // 仅有一个字段，或第一个字段较长
            vs1 = version1.trim();
        }

        if (vIndex22 >= 0) {
            // 三个字段以上(含三个)
            vp2 = version2.substring(0, vIndex22).trim();
            vs2 = version2.substring(vIndex22 + 1).trim();
        } else if ((vIndex2 >= 0) && (vIndex2 < kDeviceTypeVersionDigits)) {
            // 仅有两个字段
            vp2 = version2.trim();
        } else {
            // 仅有一个字段，或第一个字段较长
            vs2 = version2.trim();
        }

        // 比较后部。小数点后不足四位时，小数点用'0'代替，否则去掉小数点。
        if (StringUtils.isEmpty(vs1) || StringUtils.isEmpty(vs2)) {
            // When either side has no back part, the back parts count as equal and the front parts
            // decide.
            compare = 0;
        } else {
            int dot1 = vs1.indexOf('.');
            if (dot1 >= 0) {
                // If three or fewer characters follow the dot, the dot becomes '0'; otherwise it
                // is dropped. "10.5" gives "1005" and "10.1234" gives "101234". The strings are
                // then compared as text, not as numbers.
                if (dot1 + 4 >= vs1.length())
                    vs1 = vs1.substring(0, dot1) + '0' + vs1.substring(dot1 + 1);
                else
                    vs1 = vs1.substring(0, dot1) + vs1.substring(dot1 + 1);
            }
            int dot2 = vs2.indexOf('.');
            if (dot2 >= 0) {
                if (dot2 + 4 >= vs2.length())
                    vs2 = vs2.substring(0, dot2) + '0' + vs2.substring(dot2 + 1);
                else
                    vs2 = vs2.substring(0, dot2) + vs2.substring(dot2 + 1);
            }
            compare = vs1.compareToIgnoreCase(vs2);
        }

        if (compare != 0) {
            return compare;
        }

        // 两个前部都存在时，才继续比较。
        if (StringUtils.isEmpty(vp1) || StringUtils.isEmpty(vp2)) {
            // compare is 0 here, so a missing front part on either side makes the versions equal.
            return compare;
        }

        // 比较前部的第一个字段
        vIndex1 = vp1.indexOf('.');
        vIndex2 = vp2.indexOf('.');

        // Each front part contains a dot here, so the dot index is the first field's length:
        // "10.1" against "9.1" gives 2 - 1 = 1, and the longer first field ranks higher.
        compare = (vIndex1 - vIndex2);

        if (compare == 0) {
            compare = vp1.substring(0, vIndex1).compareToIgnoreCase(vp2.substring(0, vIndex2));
        }

        // 再按字符串长度排列。
        if (compare == 0) {
            // Equal first fields are ordered by total length, and then by the text itself.
            compare = vp1.length() - vp2.length();
        }

        // 最终按字符排列。
        if (compare == 0) {
            compare = vp1.compareToIgnoreCase(vp2);
        }

        return compare;
    }
}
