package com.baidu.tts.chainofresponsibility.logger;

/**
 * Stand-in for the speech synthesis SDK (not served by any registry here).
 */
public final class LoggerProxy {
    private static boolean printable = true;

    private LoggerProxy() {
    }

    public static void printable(boolean on) {
        printable = on;
    }
}
