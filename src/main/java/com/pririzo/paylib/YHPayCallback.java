/*
 * Receives a payment outcome; onError carries a numeric code plus the product id and payload.
 */
package com.pririzo.paylib;

public interface YHPayCallback {
    void onSuccess(YHPayResponse response);

    void onError(int resultCode, String message, String productId, String payload);
}
