/*
 * Wraps android.util.Log behind one static switch. While DBG is false, every logging method
 * returns 0 and writes nothing; while it is true, each forwards to the matching android.util.Log
 * call and returns its result. setEnable and setDisable flip the switch for the whole process, and
 * it starts enabled. The overloads taking Object... run the message through String.format first,
 * and the one-argument d and e log under the fixed tag "Log.java". isLoggable is the one public
 * method the switch does not gate.
 */
package com.teltario.story.util;

import java.util.IllegalFormatException;

public class Log
{
    private static final String TAG = "Log.java";
    private static boolean DBG = true;

    private static String getFormatString(String tag, String format, Object[] args){
        // Starts empty, so a format string that does not match its arguments logs an empty message
        // instead of throwing; the stack trace goes to standard error.
        String string = new String();

        try {
            string = String.format(format, args);
        } catch (IllegalFormatException e){
            e.printStackTrace();
        }
        return string;
    }

    /**
     * With no extra arguments the compiler picks d(String, String) instead, so a lone message is
     * logged as is and a "%" in it is not treated as a format.
     */
    public static int d(String tag, String msg, Object... args) {
        if(DBG == false) return 0;

        String msgString = getFormatString(tag, msg, args);
        return android.util.Log.d(tag, msgString);
    }

    public static int e(String tag, String msg, Object... args) {
        if(DBG == false) return 0;

        String msgString = getFormatString(tag, msg, args);
        return android.util.Log.e(tag, msgString);
    }

    public static int w(String tag, String msg, Object... args) {
        if(DBG == false) return 0;

        String msgString = getFormatString(tag, msg, args);
        return android.util.Log.w(tag, msgString);
    }
    public static int i(String tag, String msg, Object... args) {
        if(DBG == false) return 0;

        String msgString = getFormatString(tag, msg, args);
        return android.util.Log.i(tag, msgString);
    }

    public static int d(String msg) {
        if(DBG == false) return 0;

        return android.util.Log.d(TAG, msg);
    }

    public static int e(String msg) {
        if(DBG == false) return 0;

        return android.util.Log.e(TAG, msg);
    }

    private Log() {      // prevents instantiating the class
    }

    public static void setEnable() {
        DBG = true;
    }

    public static void setDisable() {
        DBG = false;
    }

    public static int v(String tag, String msg) {
        if(DBG == false) return 0;

        return android.util.Log.v(tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        if(DBG == false) return 0;

        return android.util.Log.v(tag, msg, tr);
    }

    public static int d(String tag, String msg) {
        if(DBG == false) return 0;

        return android.util.Log.d(tag, msg);
    }

    /**
     * A Throwable third argument selects this overload over the varargs one, so the message is not
     * formatted and the stack trace is attached.
     */
    public static int d(String tag, String msg, Throwable tr) {
        if(DBG == false) return 0;

        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        if(DBG == false) return 0;

        return android.util.Log.i(tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        if(DBG == false) return 0;

        return android.util.Log.i(tag, msg, tr);
    }

    public static int w(String tag, String msg) {
        if(DBG == false) return 0;

        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        if(DBG == false) return 0;

        return android.util.Log.w(tag, msg, tr);
    }

    public static int w(String tag, Throwable tr) {
        if(DBG == false) return 0;

        return android.util.Log.w(tag, tr);
    }

    public static int e(String tag, String msg) {
        if(DBG == false) return 0;

        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        if(DBG == false) return 0;

        return android.util.Log.e(tag, msg, tr);
    }

    public static int wtf(String tag, String msg) {
        if(DBG == false) return 0;

        return android.util.Log.wtf(tag, msg);
    }

    public static int wtf(String tag, Throwable tr) {
        if(DBG == false) return 0;

        return android.util.Log.wtf(tag, tr);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        if(DBG == false) return 0;

        return android.util.Log.wtf(tag, msg, tr);
    }

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }
}
