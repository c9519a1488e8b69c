/*
 * Shows one web page full-screen and keeps the screen on while it is open. onCreate configures the
 * WebView, sets the media-gesture rule from the intent and then loads getPageUrl(). Subclasses
 * change the page and the bridge object by overriding getPageUrl and createJavaScriptInterface,
 * both called from onCreate. The page calls into Java through the webviewJS object, and Java calls
 * the page through runJavaScript, which like every WebView call has to run on the UI thread.
 */
package robot.kidsblock.fdx;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.smarx.notchlib.NotchScreenManager;

import robot.kidsblock.fdx.log.Logger;
import robot.kidsblock.fdx.utils.GlobalUtil;

/**
 * A full-screen web page: the "loadUrl" extra, in a WebView set up as the AI screens set theirs
 * up, with the "webviewJS" bridge. "isUsingH5Video" lets the page start media by itself.
 */
public class WebViewComLandActivity extends AppCompatActivity {
    private static final String TAG = "WebViewComLandActivity";

    /**
     * Protected so subclasses such as WebViewMpfActivity can reach the page; usable from onCreate
     * until onDestroy.
     */
    protected WebView _webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        NotchScreenManager.getInstance().setDisplayInNotch(this);
        setContentView(R.layout.activity_webview);
        _webView = findViewById(R.id.webview);
        configureWebView();
        // With isUsingH5Video true, media play without a tap; by default the page needs a user
        // gesture first.
        _webView.getSettings().setMediaPlaybackRequiresUserGesture(
                !getIntent().getBooleanExtra("isUsingH5Video", false));
        // Null when the intent has no "loadUrl" extra and the subclass does not override
        // getPageUrl.
        String url = getPageUrl();
        Logger.d(TAG, "load " + url);
        _webView.loadUrl(url);
    }

    protected String getPageUrl() {
        return getIntent().getStringExtra("loadUrl");
    }

    protected Object createJavaScriptInterface() {
        return new JavaScriptInterface();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy; the field must not be used after this.
        _webView.destroy();
        super.onDestroy();
    }

    public void runJavaScript(String js) {
        // Prepends "javascript:" to js and discards the returned value in the empty callback.
        _webView.evaluateJavascript("javascript:" + js, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
            }
        });
    }

    private void configureWebView() {
        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        // Scripts in file: pages cannot read other file URLs or other origins. The page itself can
        // still be loaded from file and content URLs.
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        CookieManager.setAcceptFileSchemeCookies(true);
        // Third-party cookies are allowed for this WebView only, whereas file-scheme cookies are a
        // process-wide setting.
        CookieManager.getInstance().setAcceptThirdPartyCookies(_webView, true);

        // Registered before the first loadUrl, so webviewJS exists when the page's first script
        // runs.
        _webView.addJavascriptInterface(createJavaScriptInterface(), "webviewJS");
        _webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming long clicks stops text selection and the context menu on the page.
                return true;
            }
        });
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.i(TAG, description);
            }
        });
        _webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Alerts are confirmed without showing a dialog, so a page's alert() returns at
                // once.
                result.confirm();
                return true;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only pages with a file: origin, such as those under android_asset, get every
                    // resource they ask for; all other origins are denied.
                    if ("file".equals(request.getOrigin().getScheme())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // LOG-level console output is dropped; warnings, errors and other levels go to
                // Logger with the source and line.
                if (!cm.messageLevel().name().equals("LOG")) {
                    Logger.i(TAG, "[" + cm.messageLevel() + "] " + cm.message() + "(" + cm.sourceId() + ":" + cm.lineNumber() + ")");
                }
                return super.onConsoleMessage(cm);
            }
        });
    }

    /**
     * Exposed to the page as "webviewJS"; calls arrive off the UI thread.
     */
    class JavaScriptInterface {
        @JavascriptInterface
        public void closeWebPage() {
            // Bridge calls run on a WebView background thread, so finish is posted to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void userPro_Set(String key, String value) {
            // The page can write any key into the app's string preferences; userPro_Get returns ""
            // for a key that was never set.
            GlobalUtil.setStringSharedPreferences(getApplication(), key, value);
        }

        @JavascriptInterface
        public String userPro_Get(String key) {
            return GlobalUtil.getStringSharedPreferences(getApplication(), key, "");
        }
    }
}
