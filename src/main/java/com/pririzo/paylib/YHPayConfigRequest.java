package com.pririzo.paylib;

import com.pririzo.loginlib.reqest.YHBaseRequest;

import java.security.NoSuchAlgorithmException;

/**
 * Asks for the payments config. Its callers send it as built, so it signs itself.
 */
public class YHPayConfigRequest extends YHBaseRequest {

    public YHPayConfigRequest(String app, String appKey) {
        super(app, appKey);
        try {
            create();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String[] params() {
        return new String[]{"app", "timestamp"};
    }
}
