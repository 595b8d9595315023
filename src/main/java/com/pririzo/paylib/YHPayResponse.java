/*
 * What a finished payment reports: channel, order id, price, payload and product id, all as
 * strings, with a setter for each.
 */
package com.pririzo.paylib;

public class YHPayResponse {
    String channel;
    String orderId;
    /**
     * Text, so GameActivity prints a price of "6" after "￥" exactly as "6".
     */
    String price;
    String payload;
    String productId;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
