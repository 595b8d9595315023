/*
 * WeChat channel. onOrder keeps the pending product, payload, order id and callback in fields,
 * turns the server's extra into a PayReq and sends it through IWXAPI. The result comes back
 * through onResp, either from onActivityResult or from YHWXPayEntryActivity, which finds this
 * object through the static getInstance. Only one payment can be pending, since each onOrder
 * overwrites those fields.
 */
package com.pririzo.paylib.impl;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.pririzo.paylib.YHOrderResponse;
import com.pririzo.paylib.YHPayCallback;
import com.pririzo.paylib.YHPayResponse;
import com.pririzo.paylib.YHWXOrderResponse;

public class WeChatPayment extends AbstractPayment implements IWXAPIEventHandler {
    /**
     * Set by each constructor call, so getInstance returns the most recently built WeChatPayment,
     * or null before any is built.
     */
    private static WeChatPayment weChatPayment;

    public static WeChatPayment getInstance() {
        return weChatPayment;
    }

    public WeChatPayment(int id) {
        super(id);
        weChatPayment = this;
    }

    @Override
    public boolean init(JsonElement config, boolean debug) {
        super.init(config, debug);
        return true;
    }

    protected YHPayCallback callback;
    protected IWXAPI iwxapi;
    String productId;
    String payload;
    String orderId;

    @Override
    protected void onOrder(Activity activity, YHOrderResponse payInfo, String productId, String payload, YHPayCallback callback) {
        this.callback = callback;
        this.productId = productId;
        this.payload = payload;
        // onResp reads these fields later, so they are set before sendReq.
        this.orderId = payInfo.getOrderId();

        YHWXOrderResponse wxOrderResponse = new Gson().fromJson(payInfo.getExtra(), YHWXOrderResponse.class);

        // Created once with a null app id and reused for later orders and by onActivityResult.
        if (iwxapi == null) {
            iwxapi = WXAPIFactory.createWXAPI(activity, null, false);
        }

        PayReq payReq = new PayReq();
        payReq.appId = wxOrderResponse.getAppId();
        payReq.partnerId = wxOrderResponse.getPartnerId();
        payReq.prepayId = wxOrderResponse.getPrepayId();
        payReq.packageValue = wxOrderResponse.getPackageSign();
        payReq.nonceStr = wxOrderResponse.getNonceStr();
        payReq.timeStamp = wxOrderResponse.getTimestamp();
        payReq.sign = wxOrderResponse.getSign();

        iwxapi.sendReq(payReq);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before any order has been sent are ignored, because iwxapi is still
        // null.
        if (iwxapi != null) {
            iwxapi.handleIntent(data, this);
        }
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only pay responses are handled; other response types are dropped.
        if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

            // ERR_OK yields a success response built from the fields saved in onOrder; any other
            // code, including a user cancel, goes to onError with the SDK code and text.
            if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
                YHPayResponse yhPayResponse = new YHPayResponse();
                yhPayResponse.setProductId(productId);
                yhPayResponse.setChannel(getChannelId());
                yhPayResponse.setOrderId(orderId);
                yhPayResponse.setPayload(payload);
                yhPayResponse.setPrice(getProductInfo(productId).getPrice());
                if (callback != null) {
                    callback.onSuccess(yhPayResponse);
                }
            } else {
                if (callback != null) {
                    callback.onError(baseResp.errCode, baseResp.errStr, productId, payload);
                }
            }
        }
    }

    @Override
    protected String getChannelId() {
        return "wechat";
    }

    @Override
    public String getPayName(int language) {
        return "微信";
    }

    @Override
    public String getIconName() {
        return "zk_we_pay";
    }

}
