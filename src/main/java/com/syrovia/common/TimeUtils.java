/*
 * Formats the current time as text in one of a fixed set of patterns. Each enum constant builds
 * one SimpleDateFormat when the enum loads and shares it across all calls. format locks on that
 * shared instance while it is used and returns null after logging when formatting fails.
 */
package com.syrovia.common;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;

/* 得到时间的格式字符串 */
@SuppressLint("SimpleDateFormat")
public final class TimeUtils {

    /* 可以处理的时间格式类型。 */
    public enum TimeFormat {
        /* yyyy */
        Year("yyyy"),
        /* yyyy-MM */
        Month("yyyy-MM"),
        /* yyyy-MM-dd */
        Day("yyyy-MM-dd"),
        /* yyyy-MM-dd HH:mm */
        Minute("yyyy-MM-dd HH:mm"),
        /* yyyy-MM-dd HH:mm:ss */
        Second("yyyy-MM-dd HH:mm:ss"),
        /* yyyy-MM-dd HH:mm:ss.SSS */
        MilliSecond("yyyy-MM-dd HH:mm:ss.SSS"),
        /* HH:mm */
        Time("HH:mm");

        /**
         * format() synchronizes on this instance, so other code sharing it across threads needs
         * the same lock.
         */
        public final SimpleDateFormat format;

        /* 构造函数。 */
        TimeFormat(String pattern) {
            // Built once per constant with the default locale and time zone, and reused by every
            // format call.
            this.format = new SimpleDateFormat(pattern);
        }

        /* 得到描述实例的字符串。 */
        @NonNull
        @Override
        public String toString() {
            // Returns the pattern, so Minute prints as "yyyy-MM-dd HH:mm".
            return format.toPattern();
        }
    }

    /* 得到当前系统的时间。显示到秒。可参见{@link com.syrovia.common.TimeUtils.TimeFormat},这里类型是Second. */
    public static String now() {
        return format(new Date(), TimeFormat.Second);
    }

    /* 得到当前系统的时间。 */
    public static String now(TimeFormat shownTimeFmt) {
        // shownTimeFmt must be non-null.
        return format(new Date(), shownTimeFmt);
    }

    /* 将Java使用的Date实例对象，转为可以显示/浏览的时间格式。 */
    private static String format(Date date, TimeFormat shownTimeFmt) {
        if (date == null) {
            return null;
        }

        try {
            // SimpleDateFormat keeps internal state while formatting, so concurrent calls on the
            // shared instance are serialized here.
            synchronized (shownTimeFmt.format) {
                return shownTimeFmt.format.format(date);
            }
        } catch (Exception e) {
            log.warn("DzTime.getShownTime(%s, %s) failed for %s", date, shownTimeFmt.toString(), e.toString());
            return null;
        }
    }

    private static Logger log = Logger.getLogger("DzCommon");
}
