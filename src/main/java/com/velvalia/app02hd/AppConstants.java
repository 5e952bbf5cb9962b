/*
 * Holds static app-wide values: two file names built with the platform separator, a log directory
 * path that stays null until assigned, and a debug flag, plus a lookup of error codes in a small
 * fixed list.
 */
package com.velvalia.app02hd;

import java.io.File;

public final class AppConstants {

    private static int[] knownCodes = {521, 501};

    public static String stackTraceFile = File.separator + "stack.trace";// $NON-NLS-1$
    public static String gcmLogFile = File.separator + "gcm.log";// $NON-NLS-1$
    public static String logDirectory;

    /**
     * Does a linear scan over knownCodes; for example 501 returns true and 500 returns false.
     */
    public static boolean containsCode(int errorCode) {
        for (int code : knownCodes)
            if (code == errorCode) return true;

        return false;
    }
    public static String defaultPassword = "123456";

    public static boolean debugEnabled = false;
}
