package com.baidu.speech;

/**
 * Stand-in for the speech recognition SDK.
 */
public interface EventListener {
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
