/*
 * Shows a game's side of the SDK. onCreate starts it with the app id and key, and onActivityResult
 * passes every result on to the tracker instance. login, levelUp and buy each call into the SDK
 * and return at once. The login and pay answers arrive later through callbacks, which store them
 * in accountId and payAnswer, so a caller polls those fields rather than reading a return value.
 */
package com.pririzo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pririzo.loginlib.callback.YHLoginCallback;
import com.pririzo.loginlib.response.YHLoginResponse;
import com.pririzo.paylib.YHPayCallback;
import com.pririzo.paylib.YHPayResponse;
import com.pririzo.tracklib.YHEvent;
import com.pririzo.tracklib.YHInstance;
import com.pririzo.tracklib.unity.YHUnity;

/**
 * A game's part, and no more: it starts the SDK, forwards onActivityResult, logs in, tracks an
 * event and pays. What came back is kept in the fields.
 */
public class GameActivity extends Activity {
    /**
     * The same id and key pair that RunExample gives its StubServer.
     */
    static final String APP_ID = "example-game";
    static final String APP_KEY = "example-key";

    /**
     * Null until the login callback runs; then it holds the user id, or "error: " plus the
     * exception message.
     */
    String accountId;
    String payAnswer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YHUnity.init(this, APP_ID, APP_KEY, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every request code is passed on unfiltered, after the superclass has handled it.
        YHInstance.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    void login() {
        YHInstance.getInstance().quick(this, new YHLoginCallback() {
            @Override
            public void onSuccess(YHLoginResponse response) {
                accountId = response.getUserId();
            }

            @Override
            public void onError(Exception e) {
                accountId = "error: " + e.getMessage();
            }
        });
    }

    void levelUp(int level) {
        YHEvent event = new YHEvent("level_up");
        // Callback parameters are strings, so levelUp(2) adds level = "2".
        event.addCallbackParameter("level", String.valueOf(level));
        YHInstance.getInstance().trackEvent(event);
    }

    void buy(String productId, String order) {
        YHInstance.getInstance().pay(this, productId, order, new YHPayCallback() {
            @Override
            public void onSuccess(YHPayResponse response) {
                // An order id "o1" and a price "6" give "paid order o1, ￥6".
                payAnswer = "paid order " + response.getOrderId() + ", ￥" + response.getPrice();
            }

            @Override
            public void onError(int resultCode, String message, String productId, String payload) {
                // Only the code and message are kept; the productId and payload arguments are
                // dropped.
                payAnswer = "not paid: " + resultCode + " " + message;
            }
        });
    }
}
