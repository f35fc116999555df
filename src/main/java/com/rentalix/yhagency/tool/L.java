package com.rentalix.yhagency.tool;

/**
 * Callers still build their message strings even though d discards them.
 */
public class L {
    // Debug logging is disabled.
    public static void d(String tag, String msg) {
    }
}
