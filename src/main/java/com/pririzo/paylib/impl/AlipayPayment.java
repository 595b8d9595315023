/*
 * Alipay channel that reuses the HD Alipay flow but reports channel id "alipay" in order requests
 * and success responses.
 */
package com.pririzo.paylib.impl;

public class AlipayPayment extends HDAlipayPayment {
    public AlipayPayment(int id) {
        super(id);
    }

    @Override
    protected String getChannelId() {
        return "alipay";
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
