/*
 * Maps product ids to product info; Gson fills the map from channel config, and
 * AbstractPayment.getProductInfo looks products up here.
 */
package com.pririzo.paylib.config;

import java.util.Map;

public class YHBaseProducts {
    Map<String, YHBaseProductInfo> products;

    public Map<String, YHBaseProductInfo> getProducts() {
        return products;
    }

    public void setProducts(Map<String, YHBaseProductInfo> products) {
        this.products = products;
    }
}
