/*
 * Signed request carrying a token; sorting puts timestamp before token, so the signed string is
 * the app, timestamp and token values, then the app key.
 */
package com.pririzo.loginlib.reqest;

public class YHTokenRequest extends YHBaseRequest {
    protected String token;

    public YHTokenRequest(String app, String appKey, String token) {
        super(app, appKey);
        this.token = token;
    }

    @Override
    protected String[] params() {
        return new String[]{"app", "token", "timestamp"};
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
