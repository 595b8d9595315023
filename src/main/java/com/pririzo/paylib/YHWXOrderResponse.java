/*
 * Seven string fields with getters only, so they are filled by code in this package or by
 * field-level parsing; timestamp is text, not a number.
 */
package com.pririzo.paylib;

public class YHWXOrderResponse {
    String appId;
    String partnerId;
    String prepayId;
    String packageSign;
    String nonceStr;
    String timestamp;
    String sign;

    public String getAppId() {
        return appId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPrepayId() {
        return prepayId;
    }

    public String getPackageSign() {
        return packageSign;
    }

    public String getNonceStr() {
        return nonceStr;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getSign() {
        return sign;
    }
}
