/*
 * Signed request with no fields of its own, signing only app and timestamp.
 */
package com.pririzo.loginlib.reqest;

public class YHRealConfigRequest extends YHBaseRequest {
    public YHRealConfigRequest(String app, String appKey) {
        super(app, appKey);
    }

    @Override
    protected String[] params() {
        return new String[]{"app", "timestamp"};
    }
}
