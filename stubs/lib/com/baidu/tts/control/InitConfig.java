package com.baidu.tts.control;

import com.baidu.tts.client.TtsMode;
import com.baidu.tts.listener.UiMessageListener;

import java.util.Map;

/**
 * Stand-in for the speech synthesis SDK.
 */
public class InitConfig {
    private final TtsMode ttsMode;
    private final Map<String, String> params;
    private final UiMessageListener listener;

    public InitConfig(String appId, String appKey, String secretKey, TtsMode ttsMode,
                      Map<String, String> params, UiMessageListener listener) {
        // appId, appKey and secretKey are dropped; the real InitConfig keeps them.
        this.ttsMode = ttsMode;
        this.params = params;
        this.listener = listener;
    }

    public UiMessageListener getListener() {
        return listener;
    }
}
