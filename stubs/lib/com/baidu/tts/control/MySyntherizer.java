package com.baidu.tts.control;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the speech synthesis SDK: a speaker. Each
 * spoken text is kept for reading back (spokenTexts); speaking sends 101 then 102, an empty
 * text 103. 99 is sent once it is ready.
 */
public class MySyntherizer {
    private static final List<String> spoken = new ArrayList<>();

    private final InitConfig config;
    private boolean released = false;

    public MySyntherizer(InitConfig config, Handler handler) {
        this.config = config;
        handler.sendEmptyMessage(99);
    }

    public static synchronized List<String> spokenTexts() {
        return new ArrayList<>(spoken);
    }

    public static synchronized void clearSpoken() {
        spoken.clear();
    }

    /**
     * Plays nothing and answers at once; the real class passes the text to the SDK, whose events
     * arrive later.
     */
    public int speak(String text) {
        if (released || text == null || text.trim().isEmpty()) {
            config.getListener().sendMessage(103);
            return -1;
        }
        synchronized (MySyntherizer.class) {
            spoken.add(text);
        }
        config.getListener().sendMessage(101);
        config.getListener().sendMessage(102);
        return 0;
    }

    public int stop() {
        return 0;
    }

    public void release() {
        released = true;
    }
}
