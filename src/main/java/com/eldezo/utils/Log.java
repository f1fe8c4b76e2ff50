/*
 * Lets callers pass this or a class literal and get a consistent log tag without building one.
 */
package com.eldezo.utils;

/**
 * Logs through android.util.Log. The tag is the simple name of the given class, or of the given
 * instance's class.
 */
public class Log {

    private static String tag(Object source) {
        // A null source throws NullPointerException here.
        return (source instanceof Class ? (Class<?>) source : source.getClass()).getSimpleName();
    }

    public static void v(Object source, String message) {
        android.util.Log.v(tag(source), message);
    }

    public static void w(Object source, String message) {
        android.util.Log.w(tag(source), message);
    }

    public static void e(Object source, String message) {
        android.util.Log.e(tag(source), message);
    }

    public static void errorStack(Exception e) {
        // The tag is the exception class's simple name, such as IOException, and String.valueOf
        // turns a missing message into the text null.
        android.util.Log.e(tag(e), String.valueOf(e.getMessage()), e);
    }
}
