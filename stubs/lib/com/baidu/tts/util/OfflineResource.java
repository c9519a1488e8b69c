package com.baidu.tts.util;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the speech synthesis SDK: where the offline
 * voice's model files would be.
 */
public class OfflineResource {
    private final String textFilename;
    private final String modelFilename;

    /**
     * Copies nothing; the real class first copies the model files from assets.
     */
    public OfflineResource(Context context, String voiceType) throws IOException {
        File dir = context.getFilesDir();
        textFilename = new File(dir, "bd_etts_text.dat").getAbsolutePath();
        modelFilename = new File(dir, "bd_etts_speech_" + voiceType + ".dat").getAbsolutePath();
    }

    public String getTextFilename() {
        return textFilename;
    }

    public String getModelFilename() {
        return modelFilename;
    }
}
