/*
 * Receives the real-name config, or the exception instead of it.
 */
package com.pririzo.loginlib.callback;

import com.pririzo.loginlib.response.YHRealConfigResponse;

public interface YHWebRealNameCallBack {
    void onSuccess(YHRealConfigResponse response);

    void onError(Exception e);
}
