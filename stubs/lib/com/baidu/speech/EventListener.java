package com.baidu.speech;

/**
 * Stand-in for the speech recognition SDK (not served by any registry here).
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
