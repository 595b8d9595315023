package com.pririzo.jsbridge;

/**
 * Answers a page call whose name has no handler, so the page isn't left waiting.
 */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handler(String data, CallBackFunction function) {
        if (function != null) {
            function.onCallBack("{\"code\":-1,\"msg\":\"no handler\"}");
        }
    }
}
