/*
 * Prints messages at or above a static threshold; the default of 2 drops debug and info lines
 * until setLevel lowers it.
 */
package com.fenbetix.util;

/**
 * Writes log lines to standard output. Levels: 0 debug, 1 info, 2 warn, 3 error.
 */
public class Logger {

    static int level = 2;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static int getLevelInt() {
        return level;
    }

    public static void debug(String msg) {
        log(0, msg);
    }

    public static void info(String msg) {
        log(1, msg);
    }

    public static void warn(String msg) {
        log(2, msg);
    }

    public static void error(Throwable t) {
        log(3, t.toString());
    }

    static void log(int msgLevel, String msg) {
        if (msgLevel >= level) {
            System.out.println(msg);
        }
    }

    /** Debug level: the bytes in hex, 16 a line. */
    public static void hexDump(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            // Writes a newline after every 16th byte and after the last, a space otherwise: 20
            // bytes give a line of 16 and a line of 4.
            sb.append(String.format("%02x", data[i])).append(i % 16 == 15 || i == data.length - 1 ? "\n" : " ");
        }
        log(0, sb.toString());
    }
}
