package com.pririzo.loginlib.callback;

/**
 * Gets a page call's answer as JSON text.
 */
public interface YHWebResultCallback {
    void onResult(String data);
}
