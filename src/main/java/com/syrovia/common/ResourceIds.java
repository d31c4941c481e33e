/*
 * Collects the string resource IDs read from code as named constants in two groups: Strings takes
 * its values from DotMatrix.StringIds, and LanguageKeys copies entries of R.string, mostly under
 * the same names.
 */
package com.syrovia.common;

import com.syrovia.R;
import com.syrovia.printer.DotMatrix;

/* 代码读取的字符串资源的ID */
public final class ResourceIds {

    /* 隐藏的字符串(由StringUtils.mapChars变换)；库中不提供它们的文本。 */
    public static final class Strings {
        /**
         * Seven aliases named by position, first to seventh, each copying one field of
         * DotMatrix.StringIds in the order listed.
         */
        public static final int first = DotMatrix.StringIds.resId7f1500b7;
        public static final int second = DotMatrix.StringIds.resId7f1500b8;
        public static final int third = DotMatrix.StringIds.resId7f1500b9;
        public static final int fourth = DotMatrix.StringIds.resId7f1500ba;
        public static final int fifth = DotMatrix.StringIds.resId7f1500bb;
        public static final int sixth = DotMatrix.StringIds.resId7f1500bc;
        public static final int seventh = DotMatrix.StringIds.resId7f1500bd;
    }

    /* 语言、配置项名称等字符串资源 */
    public static final class LanguageKeys {
        /**
         * Entries keep the R.string field name, except usbRequireForeground, which copies
         * usb_require_foreground.
         */
        public static final int supported_languages = R.string.supported_languages;
        public static final int default_language = R.string.default_language;
        public static final int language_match_mode = R.string.language_match_mode;
        public static final int debug_mode = R.string.debug_mode;
        public static final int restart_flag = R.string.restart_flag;
        public static final int usbRequireForeground = R.string.usb_require_foreground;
        /**
         * Each language_ constant copies the R.string field of the same name, so a new language
         * needs a matching string resource before a constant here can refer to it.
         */
        public static final int language_auto = R.string.language_auto;
        public static final int language_simplified_chinese = R.string.language_simplified_chinese;
        public static final int language_traditional_chinese = R.string.language_traditional_chinese;
        public static final int language_english = R.string.language_english;
        public static final int language_korean = R.string.language_korean;
        public static final int language_portuguese = R.string.language_portuguese;
        public static final int language_japanese = R.string.language_japanese;
        public static final int language_german = R.string.language_german;
        public static final int language_italian = R.string.language_italian;
        public static final int language_french = R.string.language_french;
        public static final int language_spanish = R.string.language_spanish;
        public static final int language_russian = R.string.language_russian;
        public static final int language_dutch = R.string.language_dutch;
        public static final int language_norwegian = R.string.language_norwegian;
        public static final int language_vietnamese = R.string.language_vietnamese;
    }
}
