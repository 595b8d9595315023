/*
 * Plain WeChat channel with id webchat; init returns false without parsing config, so products
 * stays null and getProductInfo returns null.
 */
package com.pririzo.paylib.impl;

import com.google.gson.JsonElement;

public class WebChatPayment extends AbstractPayment {
    public WebChatPayment(int id) {
        super(id);
    }

    @Override
    public boolean init(JsonElement config, boolean debug) {
        return false;
    }

    @Override
    protected String getChannelId() {
        return "webchat";
    }

    @Override
    public String getPayName(int language) {
        return "微信";
    }

    @Override
    public String getIconName() {
        return "zk_we_pay";
    }
}
