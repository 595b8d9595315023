/*
 * Runs the payment channels behind one entry point. init stores the app credentials and requests a
 * payment config from the server; when a successful reply arrives, loadConfig turns each
 * configured key into a PayInterface by reflection, numbering them from 1. pay then either hands
 * the order straight to the only channel or shows a dialog for choosing among several, and doPay
 * runs a specific channel by its id. Until the config reply is applied the channel list is empty
 * and pay reports error -1.
 */
package com.pririzo.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pririzo.loginlib.HTTPTools;
import com.pririzo.loginlib.response.HttpDataResponse;
import com.pririzo.loginlib.response.Result;
import com.pririzo.paylib.config.PaymentConfig;
import com.pririzo.paylib.config.YHBaseProductInfo;
import com.pririzo.paylib.view.PayDialog;
import com.pririzo.paylib.view.PayDialogConfig;
import com.pririzo.tracklib.YHFactory;
import com.pririzo.tracklib.logger.ILogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaymentManager {
    static String TAG = "YHPaymentManager";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and the
     * constructor's class map is filled before init.
     */
    private static final PaymentManager ourInstance = new PaymentManager();

    protected String appId;
    protected String appKey;
    protected boolean debug;
    protected Context context;
    protected PaymentConfig paymentConfig;
    private List<PayInterface> pays = new ArrayList<>();
    private ILogger logger = YHFactory.getLogger();
    protected YHPayCallback callback;
    /**
     * Maps each key of the server's payments object to the class name loadConfig instantiates;
     * keys absent here are logged and skipped.
     */
    protected Map<String, String> classMap = new HashMap<>();

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public static PaymentManager getInstance() {
        return ourInstance;
    }

    /**
     * The config request is asynchronous, so pays stays empty, and pay fails with -1, until the
     * reply is applied on the main thread; calling init again starts another request whose reply
     * rebuilds the list.
     */
    public void init(String appId, String appKey, Context context, boolean debug) {
        this.appId = appId;
        this.appKey = appKey;
        this.debug = debug;
        this.context = context;

        requestPaymentConfig();
    }

    private PaymentManager() {
        classMap.put("ChannelIdGooglePlay", "com.pririzo.paylib.impl.GooglePayment");
        classMap.put("alipay", "com.pririzo.paylib.impl.AlipayPayment");
        classMap.put("ChannelIdWechat", "com.pririzo.paylib.impl.WebChatPayment");
        classMap.put("xd_alipay", "com.pririzo.paylib.impl.HDAlipayPayment");
        classMap.put("xd_wechat", "com.pririzo.paylib.impl.HDWebChatPayment");
        classMap.put("wechat", "com.pririzo.paylib.impl.WeChatPayment");
    }

    /**
     * Product details always come from the first channel, whichever channel is later used. One
     * channel pays directly; two or more open a dialog built from that product's price and name,
     * with the order as payload and language id 1.
     */
    public void pay(Activity activity, String productId, String order, YHPayCallback callback) {
        if (pays == null || pays.size() == 0) {
            Log.e(TAG, "pay error not found payments");
            if (callback != null) {
                callback.onError(-1, "not found payments", productId, order);
            }
            return;
        }

        YHBaseProductInfo productInfo = pays.get(0).getProductInfo(productId);
        if (productInfo == null) {
            Log.e(TAG, "pay error not found product " + productId);

            if (callback != null) {
                callback.onError(-2, "not found productInfo", productId, order);
            }

            return;
        }

        if (pays.size() == 1) {
            pays.get(0).pay(activity, productId, order, callback);
        } else {
            PayDialogConfig payDialogConfig = new PayDialogConfig();
            payDialogConfig.setProductId(productId);
            payDialogConfig.setPrice(productInfo.getPrice());
            payDialogConfig.setPayload(order);
            payDialogConfig.setName(productInfo.getName());
            payDialogConfig.setLanguageId(1);
            payDialogConfig.setCallback(callback);
            PayDialog.showSinglePayDialog(activity, payDialogConfig);

        }
    }

    /**
     * Every channel sees every result, each in its own try, so one channel that throws does not
     * stop the rest from getting it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        for (PayInterface pay: pays){
            try {
                pay.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds pays from scratch in keySet order: a key with no class mapping, a class that cannot
     * be loaded or one lacking a public int constructor is skipped without using up an id, so for
     * keys alipay, foo, wechat the two known ones get ids 1 and 2. Returns false when the config
     * has no payments object, with pays left empty.
     */
    private boolean loadConfig() {
        pays.clear();
        logger.debug(" pay load config " + paymentConfig.toString());

        if (paymentConfig.getPayments() == null) {
            logger.error("pay load error : config is error");
            return false;
        }

        JsonObject payments = paymentConfig.getPayments();

        int id = 1;
        for (String key : payments.keySet()) {
            logger.debug("load payment  %s", key);
            String className = classMap.get(key);

            if (className == null) {
                logger.error("not found class %s", key);
                continue;
            }

            Class<?> clazz = loadClass(className);

            if (clazz == null) {
                logger.error("not found class {0}", className);
                continue;
            }


            try {
                Constructor<?> constructor = clazz.getConstructor(int.class);

                PayInterface pay = (PayInterface) constructor.newInstance(id);
                pays.add(pay);
                pay.init(payments.get(key), this.debug);
                id++;
            } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }


        return true;
    }

    /**
     * Finds the channel with the id loadConfig gave it; with no match it only logs, and the
     * callback is never called.
     */
    public void doPay(int id, Activity activity, String productId, String order, YHPayCallback callback) {
        for (PayInterface pay : pays) {
            if (pay.getId() == id) {
                pay.pay(activity, productId, order, callback);
                return;
            }
        }

        logger.error("not found payment + %d", id);
    }

    public void setCallback(YHPayCallback callback) {
        this.callback = callback;
    }

    /**
     * One entry per loaded channel in load order, so position 0 holds id 1, position 1 holds id 2,
     * and so on.
     */
    public List<PayItemInfo> getPayItemInfoList(Context context, int languageId, String themeName) {
        List<PayItemInfo> list = new ArrayList<>();

        for (PayInterface pay : pays) {
            list.add(pay.getPayItemInfo(context, languageId, themeName));
        }

        return list;
    }

    /**
     * Tries Class.forName first and falls back to the thread's context class loader; returns null
     * when className is null or both lookups fail.
     */
    public Class<?> loadClass(String className) {
        if (className == null)  {
            return null;
        }

        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();

            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader != null) {
                try {
                    return loader.loadClass(className);
                } catch (ClassNotFoundException e2) {
                }
            }
        }

        return null;
    }

    private void requestPaymentConfig() {
        YHPayConfigRequest request = new YHPayConfigRequest(appId, appKey);
        HTTPTools.post(getPaymentConfigUrl(), new Gson().toJson(request), new HttpDataResponse<Result<PaymentConfig>>() {

            @Override
            public void onSuccess(final Result<PaymentConfig> response) {
                // A reply that is not a success is only logged, leaving the current config and
                // channels unchanged.
                if (!response.isSuccess()) {
                    Log.e(TAG, "Load Payment Error " + response.getMsg());
                    return;
                }

                // Applying the config is posted to the main looper, so paymentConfig and pays
                // change on the main thread whatever thread HTTPTools calls back on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        getInstance().paymentConfig = response.getData();
                        getInstance().loadConfig();
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                Log.e(TAG, "Load Payment Error");
            }
        });
    }

    private String getPaymentConfigUrl() {
        // The base URL chosen by debug followed by the payConfig path.
        return String.format("%s%s", getBaseUrl(), "/api/game/v1/payment/payConfig");
    }

    protected String getBaseUrl() {
        return debug ? "https://pub-test.paysdk.example" : "https://app.paysdk.example";
    }

    public boolean isDebug() {
        return debug;
    }
}
