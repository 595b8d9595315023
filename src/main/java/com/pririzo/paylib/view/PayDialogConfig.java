/*
 * Settings for one pay dialog: product, price, payload, name, language id and the callback that
 * gets the outcome. callback has a setter but no getter, so only code in this package reads it;
 * languageId defaults to 0.
 */
package com.pririzo.paylib.view;

import com.pririzo.paylib.YHPayCallback;

public class PayDialogConfig {
    String productId;
    String price;
    String payload;
    String name;
    int languageId;
    YHPayCallback callback;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLanguageId() {
        return languageId;
    }

    public void setLanguageId(int languageId) {
        this.languageId = languageId;
    }

    public void setCallback(YHPayCallback callback) {
        this.callback = callback;
    }
}
