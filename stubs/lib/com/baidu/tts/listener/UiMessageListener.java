package com.baidu.tts.listener;

import android.os.Handler;

/**
 * Stand-in for the speech synthesis SDK: passes the
 * synthesiser's events to the screen's handler as messages 101 (playing), 102 (played) and
 * 103 (failed).
 */
public class UiMessageListener {
    private final Handler handler;

    public UiMessageListener(Handler handler) {
        this.handler = handler;
    }

    public void sendMessage(int what) {
        handler.sendEmptyMessage(what);
    }
}
