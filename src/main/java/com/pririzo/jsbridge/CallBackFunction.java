/*
 * Receives a handler's answer text for the page that called it.
 */
package com.pririzo.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
