/*
 * WeChat entry in the HD set with channel id xd_wechat; pay has an empty body, so selecting it
 * sends no order and never calls the callback.
 */
package com.pririzo.paylib.impl;

import android.app.Activity;

import com.pririzo.paylib.YHPayCallback;

public class HDWebChatPayment extends HDPayment {
    public HDWebChatPayment(int id) {
        super(id);
    }

    @Override
    protected String getChannelId() {
        return "xd_wechat";
    }

    @Override
    public String getPayName(int language) {
        return "微信";
    }

    @Override
    public String getIconName() {
        return "zk_we_pay";
    }

    @Override
    public void pay(Activity activity, String productId, String payload, YHPayCallback callback) {

    }
}
