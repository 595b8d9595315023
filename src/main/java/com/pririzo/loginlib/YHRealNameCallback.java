/*
 * Success of a real-name operation, or the exception that ended it.
 */
package com.pririzo.loginlib;

public interface YHRealNameCallback {
    void onSuccess();

    void onError(Exception e);
}
