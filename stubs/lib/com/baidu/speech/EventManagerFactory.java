package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the speech recognition SDK: a microphone with
 * a recogniser. What the child says is queued with say(text) or failWith(error); "asr.start"
 * hands the next queued utterance, once, to the listeners as the SDK's events: "asr.partial"
 * with result_type final_result and best_result, or "asr.finish" with origin_result and the
 * error code (2 is a network error). With nothing queued it listens until something is.
 */
public final class EventManagerFactory {
    private static final Deque<String[]> utterances = new ArrayDeque<>();
    private static final List<Recognizer> listening = new ArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private EventManagerFactory() {
    }

    /**
     * The context and name are ignored and every call gives a recogniser, while the SDK uses the
     * name to choose which engine to create.
     */
    public static EventManager create(Context context, String name) {
        return new Recognizer();
    }

    public static synchronized void say(String text) {
        try {
            JSONObject params = new JSONObject();
            params.put("result_type", "final_result");
            params.put("best_result", text);
            enqueue(new String[]{"asr.partial", params.toString()});
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void failWith(int error) {
        try {
            JSONObject params = new JSONObject();
            params.put("origin_result", new JSONObject().put("err_no", -error));
            params.put("error", error);
            enqueue(new String[]{"asr.finish", params.toString()});
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void clear() {
        utterances.clear();
        listening.clear();
    }

    private static void enqueue(String[] event) {
        utterances.add(event);
        if (!listening.isEmpty()) {
            listening.get(0).deliverNext();
        }
    }

    private static class Recognizer implements EventManager {
        private final List<EventListener> listeners = new ArrayList<>();

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            synchronized (EventManagerFactory.class) {
                if ("asr.start".equals(name)) {
                    if (!listening.contains(this)) {
                        listening.add(this);
                    }
                    deliverNext();
                } else if ("asr.stop".equals(name) || "asr.cancel".equals(name)) {
                    listening.remove(this);
                }
            }
        }

        void deliverNext() {
            final String[] event = utterances.poll();
            if (event == null) {
                return;
            }
            listening.remove(this);
            final List<EventListener> targets = new ArrayList<>(listeners);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener listener : targets) {
                        // Each utterance reaches the listeners as a single event with null data;
                        // the SDK also sends events such as asr.ready, asr.begin, asr.end and
                        // asr.exit around a recognition, and partial results while speech goes on.
                        listener.onEvent(event[0], event[1], null, 0, 0);
                    }
                }
            });
        }

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }
    }
}
