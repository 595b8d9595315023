/*
 * Plain bean holding a version string and an untyped JSON object of payment settings, with getters
 * and setters only.
 */
package com.pririzo.paylib.config;

import com.google.gson.JsonObject;

public class PaymentConfig {
    String version;
    JsonObject payments;

    public JsonObject getPayments() {
        return payments;
    }

    public void setPayments(JsonObject payments) {
        this.payments = payments;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
