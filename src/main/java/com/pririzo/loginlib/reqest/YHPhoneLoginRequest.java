/*
 * Signed phone login with an SMS code; after sorting, its signed keys are app, phoneNumber,
 * smsCode, timestamp, the same as when binding a phone.
 */
package com.pririzo.loginlib.reqest;

public class YHPhoneLoginRequest extends YHBaseRequest {

    protected String smsCode;
    protected String phoneNumber;


    public YHPhoneLoginRequest(String app, String appKey, String phoneNumber, String smsCode) {
        super(app, appKey);
        this.phoneNumber = phoneNumber;
        this.smsCode = smsCode;
    }

    @Override
    protected String[] params() {
        return new String[]{"app", "phoneNumber", "smsCode", "timestamp"};
    }


}
