/*
 * Receives the login result, or the exception that stopped it.
 */
package com.pririzo.loginlib.callback;

import com.pririzo.loginlib.response.YHLoginResponse;

public interface YHLoginCallback {
    void onSuccess(YHLoginResponse response);

    void onError(Exception e);
}
