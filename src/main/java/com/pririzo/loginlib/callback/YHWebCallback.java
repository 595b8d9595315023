/*
 * Receives a login response from the web flow, or an exception.
 */
package com.pririzo.loginlib.callback;

import com.pririzo.loginlib.response.YHLoginResponse;

public interface YHWebCallback {
    void loginCallback(YHLoginResponse response);

    void error(Exception e);
}
