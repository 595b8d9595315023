/*
 * Carries an order's channel, extra data, payload and product id, and is built and prepared in one
 * constructor call.
 */
package com.pririzo.paylib;

import com.pririzo.loginlib.reqest.YHBaseRequest;

import java.security.NoSuchAlgorithmException;

/**
 * Creates an order. Its callers send it as built, so it signs itself.
 */
public class YHOrderRequest extends YHBaseRequest {
    protected String channelId;
    protected String extra;
    protected String payload;
    protected String productId;

    public YHOrderRequest(String app, String appKey, String channelId, String extra, String payload, String productId) {
        super(app, appKey);
        this.channelId = channelId;
        this.extra = extra;
        this.payload = payload;
        this.productId = productId;
        // Runs only after all four fields are set; if create throws NoSuchAlgorithmException, the
        // trace is printed and the request is still returned.
        try {
            create();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String[] params() {
        return new String[]{"app", "channelId", "extra", "payload", "productId", "timestamp"};
    }
}
