package com.baidu.tts.chainofresponsibility.logger;

/**
 * Stand-in for the speech synthesis SDK: the stand-in writes no log, so the switch turns nothing.
 */
public final class LoggerProxy {
    private LoggerProxy() {
    }

    public static void printable(boolean on) {
    }
}
