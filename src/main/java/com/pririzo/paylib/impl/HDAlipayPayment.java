/*
 * Alipay flow for the HD config. After the server creates an order, onOrder reads the SDK order
 * string from the response extra and runs PayTask on a new thread. It then posts the outcome back
 * to the main looper for the callback. Order creation and config parsing come from AbstractPayment
 * and HDPayment.
 */
package com.pririzo.paylib.impl;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonElement;
import com.pririzo.paylib.YHOrderResponse;
import com.pririzo.paylib.YHPayCallback;
import com.pririzo.paylib.YHPayResponse;

import java.util.Map;

public class HDAlipayPayment extends HDPayment {

    private static  String TAG = "YHAlipayPayment";

    public HDAlipayPayment(int id) {
        super(id);
    }

    @Override
    public boolean init(JsonElement config, boolean debug) {
        super.init(config, debug);
        // Returns false regardless of the parsed config.
        return false;
    }

    @Override
    protected void onOrder(final Activity activity, final YHOrderResponse payInfo, final String productId, final String payload,final YHPayCallback callback) {
        final String sdkData;
        try {
            // A missing extra or sdk_data key, or a non-string value, throws here and is reported
            // as code -1 before any thread starts.
            sdkData = payInfo.getExtra().get("sdk_data").getAsString();
        }catch (Exception e){
            e.printStackTrace();
            if (callback != null){
                callback.onError(-1,"server error", productId, payload);
            }
            return;
        }
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment ends; the true argument asks the SDK to show its
                // loading view.
                Map<String, String> result = alipay.payV2(sdkData, true);
                PayResult payResult = new PayResult(result);
                String resultInfo = payResult.getResult();
                final String resultStatus = payResult.getResultStatus();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only status "9000" counts as success; any other status goes to onError.
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Log.d(TAG, "pay success");
                            if(callback != null){
                                YHPayResponse yhPayResponse = new YHPayResponse();
                                // If filling fails, for example when getProductInfo returns null
                                // for a product missing from the config, the stack trace is
                                // printed and the partly filled response is still sent to
                                // onSuccess.
                                try {
                                    yhPayResponse.setChannel(getChannelId());
                                    yhPayResponse.setOrderId(payInfo.getOrderId());
                                    yhPayResponse.setPrice(getProductInfo(productId).getPrice());
                                    yhPayResponse.setPayload(payload);
                                    yhPayResponse.setProductId(productId);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                callback.onSuccess(yhPayResponse);
                            }
                        } else {
                            Log.d(TAG, "pay error" + resultInfo);
                            if(callback != null){
                                // The status string is parsed as the error code, so the callback
                                // receives the SDK status as an int.
                                callback.onError(Integer.valueOf(resultStatus),resultInfo, productId, payload);
                            }
                        }
                    }
                });
            }
        };

        // 必须异步调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    @Override
    protected String getChannelId() {
        return "xd_alipay";
    }

    @Override
    public String getPayName(int language) {
        return "支付宝";
    }

    @Override
    public String getIconName() {
        return "zk_alipay";
    }
}
