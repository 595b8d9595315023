/*
 * Callback pair receiving either a parsed result or the exception from a request.
 */
package com.pririzo.loginlib.response;

public interface HttpDataResponse<T> {
    void onSuccess(T response);

    void onError(Exception error);
}
