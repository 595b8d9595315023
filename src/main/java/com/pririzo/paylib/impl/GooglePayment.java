/*
 * Google channel: init returns true without parsing config, so products stays null and
 * getProductInfo returns null. pay has an empty body, so no order request is sent and the callback
 * is never called.
 */
package com.pririzo.paylib.impl;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.pririzo.paylib.YHPayCallback;

public class GooglePayment extends AbstractPayment {
    public GooglePayment(int id) {
        super(id);
    }

    @Override
    public boolean init(JsonElement config, boolean debug) {
        return true;
    }

    @Override
    protected String getChannelId() {
        return "Google";
    }

    @Override
    protected String getExtra() {
        return "{}";
    }

    @Override
    public String getPayName(int language) {
        return "Google";
    }

    @Override
    public String getIconName() {
        return "zk_google";
    }


    @Override
    public void pay(Activity activity, String productId, String payload, YHPayCallback callback) {

    }
}
