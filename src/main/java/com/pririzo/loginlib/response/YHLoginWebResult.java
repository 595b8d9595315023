/*
 * Adds no methods; it takes a page call's answer as JSON text, like its parent.
 */
package com.pririzo.loginlib.response;

import com.pririzo.loginlib.callback.YHWebResultCallback;

public interface YHLoginWebResult extends YHWebResultCallback {
}
