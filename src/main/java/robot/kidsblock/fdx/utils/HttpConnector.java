/*
 * Runs each GET on one background thread, reads the whole body as text, and posts either the body
 * or the exception to the listener on the main looper.
 */
package robot.kidsblock.fdx.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP GET on a worker thread; the listener is answered on the main thread.
 */
public class HttpConnector {
    private static final HttpConnector INSTANCE = new HttpConnector();
    /**
     * With a single worker, requests run one at a time in the order they were made.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpConnector getInstance() {
        return INSTANCE;
    }

    public void httpGet(final String url, final IGetListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any failure lands in doError: a bad URL, a timeout, or an error status,
                    // since getInputStream throws for HTTP error codes.
                    final String body = get(url);
                    // The result is posted rather than called directly, so the listener may touch
                    // views.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.httpReqResult(body);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.doError(e);
                        }
                    });
                }
            }
        });
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The connect limit and the read limit are 5 seconds each. The read limit applies to each
        // wait for data, not to the whole body.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            return readBody(connection);
        } finally {
            // disconnect runs in finally, so the connection is released on success and on failure
            // alike.
            connection.disconnect();
        }
    }

    /**
     * The answer of a connection, as UTF-8 text.
     */
    public static String readBody(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is fully buffered in memory and decoded as UTF-8, whatever charset the
            // response declares.
            return out.toString("UTF-8");
        }
    }
}
