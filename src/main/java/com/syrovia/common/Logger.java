/*
 * Tagged logging over android.util.Log with one process-wide threshold: every Logger shares the
 * static level, which defaults to INFO and is changed only by init, and each print method drops
 * messages below it.
 */
package com.syrovia.common;

import android.util.Log;

/**
 * 日志输出，写到android.util.Log。
 * 输出级别由init()决定：调试版本输出全部日志，否则只输出INFO及以上。
 */
public final class Logger {

    /**
     * Volatile so a level set by init on one thread is seen by loggers on others.
     */
    private static volatile int level = Log.INFO;

    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    /* 获取指定标签的日志对象。 */
    public static Logger getLogger(String tag) {
        // A new object per call; a logger holds nothing but its tag.
        return new Logger(tag);
    }

    /* 根据是否为调试版本设置输出级别。 */
    public static void init() {
        // isDebugBuild needs the cached Application, so it is looked up first.
        level = (DzApplication.getApplication() != null && DzApplication.isDebugEnabled()) ? Log.VERBOSE : Log.INFO;
    }

    public boolean isVerboseEnabled() {
        return level <= Log.VERBOSE;
    }

    public boolean isDebugEnabled() {
        return level <= Log.DEBUG;
    }

    public boolean isInfoEnabled() {
        return level <= Log.INFO;
    }

    public void verbose(String msg) {
        println(Log.VERBOSE, msg);
    }

    public void debug(String msg) {
        println(Log.DEBUG, msg);
    }

    public void info(String msg) {
        println(Log.INFO, msg);
    }

    public void error(String msg) {
        println(Log.ERROR, msg);
    }

    /* 按String.format的格式输出警告。 */
    public void warn(String format, Object... args) {
        // The text is formatted before the level check, so that cost is paid even when the warning
        // is dropped.
        println(Log.WARN, String.format(format, args));
    }

    /* 按String.format的格式输出错误。 */
    public void formatError(String format, Object... args) {
        println(Log.ERROR, String.format(format, args));
    }

    private void println(int priority, String msg) {
        // Log refuses a null message, so null is written as "null".
        if (priority >= level) {
            Log.println(priority, tag, String.valueOf(msg));
        }
    }
}
