/*
 * Contract for one payment channel that PaymentManager builds by reflection through an int id
 * constructor, configures through init, lists as a choice through getPayItemInfo and calls pay on;
 * activity results are forwarded to each instance.
 */
package com.pririzo.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;
import com.pririzo.paylib.config.YHBaseProductInfo;

public interface PayInterface {

    String getIconName();

    int getId();

    YHBaseProductInfo getProductInfo(String productId);

    boolean init(JsonElement config, boolean debug);

    String getPayName(int language);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    PayItemInfo getPayItemInfo(Context context, int language, String themeName);

    void pay(Activity activity, String productId, String order, YHPayCallback callback);

}
