/*
 * Signed request carrying a phone number and SMS code; its four signed keys sort to app,
 * phoneNumber, smsCode, timestamp before hashing.
 */
package com.pririzo.loginlib.reqest;

public class YHBindPhoneRequest extends YHBaseRequest {
    protected String smsCode;
    protected String phoneNumber;

    public YHBindPhoneRequest(String app, String appKey, String phoneNumber, String smsCode) {
        super(app, appKey);
        this.smsCode = smsCode;
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected String[] params() {
        return new String[]{"app", "timestamp", "phoneNumber", "smsCode"};
    }

}
