/*
 * Provides static d, e, i, v and w methods shaped like android.util.Log, each with and without a
 * Throwable. Every body is empty, so calls do nothing and no message is written, though callers
 * still build their argument strings before calling.
 */
package com.syriza.cmp.library;

public class QLog
{
    public static void d(String tag, String message)
    {
    }

    public static void d(String tag, String message, Throwable t)
    {
    }

    public static void e(String tag, String message)
    {
    }

    public static void e(String tag, String message, Throwable t)
    {
    }

    public static void i(String tag, String message)
    {
    }

    public static void i(String tag, String message, Throwable t)
    {
    }

    public static void v(String tag, String message)
    {
    }

    public static void v(String tag, String message, Throwable t)
    {
    }

    public static void w(String tag, String message)
    {
    }

    public static void w(String tag, String message, Throwable t)
    {
    }

    public static void w(String tag, Throwable t)
    {
    }
}
