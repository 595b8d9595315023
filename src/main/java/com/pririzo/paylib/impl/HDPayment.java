/*
 * Base for HD channels: init parses the config as HDPaymentConfig and shares it as products,
 * without calling AbstractPayment.init. getExtra sends {"flag":"APP"} with each order request.
 */
package com.pririzo.paylib.impl;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.pririzo.paylib.config.HDPaymentConfig;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HDPayment extends AbstractPayment {
    protected HDPaymentConfig paymentConfig;

    public HDPayment(int id) {
        super(id);
    }

    @Override
    public boolean init(JsonElement config, boolean debug) {
        this.paymentConfig = new Gson().fromJson(config, HDPaymentConfig.class);
        this.products = this.paymentConfig;
        this.debug = debug;
        return false;
    }

    @Override
    protected String getExtra() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("flag","APP");
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }
}
