/*
 * Every method passes msg through String.valueOf, so a null message is logged as the text null
 * rather than failing. The warning and error methods always print. Some methods are duplicates: e
 * and logError with no throwable, and e and error with one.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Static logging front for android.util.Log; verbose and debug lines are dropped unless
 * debugMode is on.
 */
public class Logger
{
    /**
     * Public and static, so any code can switch verbose and debug output for the whole process; it
     * starts off.
     */
    public static boolean debugMode = false;

    public static void log(String tag, String msg)
    {
        if (debugMode)
            Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg)
    {
        if (debugMode)
            Log.d(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg)
    {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg)
    {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void warn(String tag, String msg, Throwable tr)
    {
        Log.w(tag, String.valueOf(msg), tr);
    }

    public static void error(String tag, String msg, Throwable tr)
    {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void logError(String tag, String msg)
    {
        Log.e(tag, String.valueOf(msg));
    }
}
