/*
 * Entry activity that receives the WeChat SDK result intent, forwards it to
 * WeChatPayment.getInstance() through handleIntent, and then finishes.
 */
package com.pririzo.paylib.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class YHWXPayEntryActivity extends Activity {
    IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates its own IWXAPI with the app id string, separate from the one WeChatPayment
        // creates.
        iwxapi = WXAPIFactory.createWXAPI(this, "WECHAT_APP_ID_PLACEHOLDER", false);
        iwxapi.handleIntent(getIntent(), WeChatPayment.getInstance());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest result before it is handled.
        setIntent(intent);
        iwxapi.handleIntent(intent, WeChatPayment.getInstance());
    }
}
