package com.pririzo.paylib;

import com.google.gson.JsonObject;

public class YHOrderResponse {
    String orderId;
    /**
     * What the payment's channel needs to pay the order.
     */
    JsonObject extra;

    public String getOrderId() {
        return orderId;
    }

    public JsonObject getExtra() {
        return extra;
    }
}
