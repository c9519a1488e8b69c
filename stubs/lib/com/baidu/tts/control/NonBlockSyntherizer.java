package com.baidu.tts.control;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the speech synthesis SDK.
 */
public class NonBlockSyntherizer extends MySyntherizer {
    public NonBlockSyntherizer(Context context, InitConfig config, Handler handler) {
        // Initialises at once here; the real class does it on a background thread.
        super(config, handler);
    }
}
