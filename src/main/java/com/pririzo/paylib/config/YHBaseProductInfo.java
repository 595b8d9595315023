/*
 * A product's name and price, both with getters only.
 */
package com.pririzo.paylib.config;

public class YHBaseProductInfo {
    String name;
    /**
     * Shown as configured after "￥".
     */
    String price;

    public String getName() {
        return name;
    }

    public String getPrice() {
        return price;
    }
}
