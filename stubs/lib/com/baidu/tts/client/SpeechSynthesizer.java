/*
 * Constants only; the SDK's real class is the synthesiser itself.
 */
package com.baidu.tts.client;

/**
 * Stand-in for the speech synthesis SDK: parameter names.
 */
public final class SpeechSynthesizer {
    public static final String PARAM_SPEAKER = "per";
    public static final String PARAM_VOLUME = "vol";
    public static final String PARAM_SPEED = "spd";
    public static final String PARAM_PITCH = "pit";
    public static final String PARAM_MIX_MODE = "mix_mode";
    public static final String MIX_MODE_DEFAULT = "DEFAULT";
    public static final String PARAM_TTS_TEXT_MODEL_FILE = "text_model";
    public static final String PARAM_TTS_SPEECH_MODEL_FILE = "speech_model";

    private SpeechSynthesizer() {
    }
}
