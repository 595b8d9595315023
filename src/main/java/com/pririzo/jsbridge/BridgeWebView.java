/*
 * Lets page scripts call Java handlers by name. init enables JavaScript and installs JsInterface
 * as YHBridge, and registerHandler fills the name map. Each send is moved to the main thread,
 * looked up, and answered by evaluating a script back in the page. A name with no handler goes to
 * defaultHandler, which starts as a DefaultHandler that answers with an error object.
 */
package com.pririzo.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * WebView for the bundled H5 pages. A page calls a handler by name through the JavaScript object
 * YHBridge: YHBridge.send(name, data, callbackId). The handler runs on the UI thread, and its
 * answer goes back to window.YHBridgeCallback(callbackId, answer) in the page.
 */
public class BridgeWebView extends WebView {
    public static final String INTERFACE_NAME = "YHBridge";

    /**
     * Read only inside the runnable that send posts to the main thread; registering a name again
     * replaces its handler.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private BridgeHandler defaultHandler = new DefaultHandler();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        // Both constructors run init, so the interface exists before any page loads.
        addJavascriptInterface(new JsInterface(), INTERFACE_NAME);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    public void setDefaultHandler(BridgeHandler handler) {
        defaultHandler = handler;
    }

    public class JsInterface {
        @JavascriptInterface
        public void send(final String name, final String data, final String callbackId) {
            // JavascriptInterface methods run on a WebView background thread, while
            // evaluateJavascript must run on the UI thread, so the work is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(name);
                    (handler != null ? handler : defaultHandler).handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            // quote turns both values into JS string literals: callbackId 7 and
                            // answer {"a":1} give window.YHBridgeCallback("7","{\"a\":1}").
                            evaluateJavascript("window.YHBridgeCallback(" + JSONObject.quote(callbackId)
                                    + "," + JSONObject.quote(answer) + ")", null);
                        }
                    });
                }
            });
        }
    }
}
