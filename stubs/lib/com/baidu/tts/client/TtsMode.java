package com.baidu.tts.client;

/**
 * Stand-in for the speech synthesis SDK (not served by any registry here).
 */
public enum TtsMode {
    ONLINE, OFFLINE, MIX
}
