/*
 * Base for payment channels. pay builds an order request from the PaymentManager app credentials
 * plus the subclass's channel id and extra, and posts it as JSON to the order-create endpoint. On
 * a successful result it hands the order to onOrder on the main thread, where subclasses launch
 * their payment SDK. Failures at either step go straight to the caller's callback with the product
 * id and payload. init parses channel config into products for getProductInfo, and getPayItemInfo
 * caches the display item per language.
 */
package com.pririzo.paylib.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.pririzo.core.ResUtils;
import com.pririzo.loginlib.HTTPTools;
import com.pririzo.loginlib.response.HttpDataResponse;
import com.pririzo.loginlib.response.Result;
import com.pririzo.paylib.PayInterface;
import com.pririzo.paylib.PayItemInfo;
import com.pririzo.paylib.PaymentManager;
import com.pririzo.paylib.YHOrderRequest;
import com.pririzo.paylib.YHOrderResponse;
import com.pririzo.paylib.YHPayCallback;
import com.pririzo.paylib.config.YHBaseProductInfo;
import com.pririzo.paylib.config.YHBaseProducts;

public abstract class AbstractPayment implements PayInterface {
    private static  String BaseDebugUrl = "https://pub-test.payments.example";
    private static  String BaseUrl = "https://app.payments.example";

    protected PayItemInfo payItemInfo;
    protected boolean debug;
    protected YHBaseProducts products;
    protected int id;
    /**
     * Language of the cached payItemInfo; starts at 0.
     */
    protected int language;

    protected Gson gson = new Gson();

    public AbstractPayment(int id) {
        this.id = id;
    }

    @Override
    public boolean init(JsonElement config, boolean debug) {
        this.debug = debug;
        // Returns false after parsing; a null config leaves products null, so getProductInfo then
        // returns null.
        this.products = new Gson().fromJson(config, YHBaseProducts.class);
        return false;
    }

    @Override
    public PayItemInfo getPayItemInfo(Context context, int language, String themeName) {
        // Rebuilds only when the language changes or nothing is cached: calls with 1 and then 1
        // again reuse one item, and a later call with 2 builds a new one.
        if (language != this.language || payItemInfo == null) {
            payItemInfo = new PayItemInfo();
            this.language = language;
            payItemInfo.setIconID(ResUtils.getResourseId(context, "drawable", getIconName()));
            payItemInfo.setName(getPayName(language));
            payItemInfo.setId(id);
        }
        return payItemInfo;
    }

    @Override
    public int getId() {
        return id;
    }

    protected abstract String getChannelId();

    protected String getExtra() {
        return "{}";
    }

    protected String getCreateOrderUrl() {
        return String.format("%s%s",getBaseUrl(),"/api/game/v1/payment/order/create");
    }

    protected String getBaseUrl() {
        // Chooses by the PaymentManager debug flag, not by the debug field set in init.
        if (PaymentManager.getInstance().isDebug()){
            return BaseDebugUrl;
        }else{
            return BaseUrl;
        }
    }

    @Override
    public void pay(final Activity activity, final String productId, final String payload, YHPayCallback callback) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // App id and key come from the manager, while channel id and extra come from subclass
        // overrides, so each channel sends its own values.
        YHOrderRequest yhOrderRequest = new YHOrderRequest(paymentManager.getAppId(),
                paymentManager.getAppKey(),
                getChannelId(),
                getExtra(),
                payload,
                productId);
        HTTPTools.post(getCreateOrderUrl(), gson.toJson(yhOrderRequest), new HttpDataResponse<Result<YHOrderResponse>>() {
            @Override
            public void onError(Exception error) {
                // Network failures report code -1 and a fixed message rather than the exception
                // text.
                error.printStackTrace();
                if (callback != null){
                    callback.onError(-1,"server error", productId, payload);
                }
            }

            @Override
            public void onSuccess(final Result<YHOrderResponse> data) {
                if (data.isSuccess()){
                    Log.d("AbstractPayment", data.getData().getOrderId());
                    // onOrder is posted to the main looper so subclasses start SDK calls and touch
                    // the activity on the UI thread, whatever thread delivered this response.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable(){

                        @Override
                        public void run() {
                            onOrder(activity,data.getData(),productId, payload,callback);
                        }
                    });
                }else{
                    // Server-side rejections pass the server's code and message to the callback
                    // unchanged.
                    Log.e("AbstractPayment",data.getMsg());
                    if (callback != null){
                        callback.onError(data.getCode(),data.getMsg(), productId, payload);
                    }
                }
            }
        });
    }

    /**
     * No-op hook, reached only after the server accepted the order.
     */
    protected void onOrder(final Activity activity, YHOrderResponse payInfo, String productId, String payload, YHPayCallback callback){

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public YHBaseProductInfo getProductInfo(String productId) {
        // Returns null when no config was parsed or the id is not in the map.
        if (products != null && products.getProducts() != null){
            return products.getProducts().get(productId);
        }else{
            return null;
        }
    }
}
