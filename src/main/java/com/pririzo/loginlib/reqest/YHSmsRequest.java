/*
 * Signed SMS request for a phone number, carrying a uuid made once at construction; its keys sort
 * to app, phoneNumber, timestamp, uuid.
 */
package com.pririzo.loginlib.reqest;

import com.pririzo.core.Util;

public class YHSmsRequest extends YHBaseRequest {
    protected String phoneNumber;
    protected String uuid;


    public YHSmsRequest(String app, String appKey, String phoneNumber) {
        super(app, appKey);
        this.phoneNumber = phoneNumber;
        this.uuid = Util.createUuid();
    }

    @Override
    protected String[] params() {
        return new String[]{"app", "phoneNumber", "uuid", "timestamp"};
    }

}
