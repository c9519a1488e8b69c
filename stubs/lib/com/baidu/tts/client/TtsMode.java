package com.baidu.tts.client;

/**
 * Stand-in for the speech synthesis SDK.
 */
public enum TtsMode {
    /**
     * The SDK's enum also has OFFLINE.
     */
    ONLINE
}
