/*
 * Process-wide singleton in front of tracking, login, real-name checks and payment. onCreate must
 * run once before any tracking call: it stores the config, builds the activity handler that
 * trackEvent and getSSid delegate to, and sends an app_open event. It then initializes the login
 * and payment singletons with the same app id, secret, context and sandbox flag. Ad callbacks
 * become named events that carry their map as callback parameters, while login, real-name and pay
 * calls go to their libraries unchanged. The random-account flag and the deep link are plain state
 * kept here for other code to read.
 */
package com.pririzo.tracklib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bytedance.hume.readapk.HumeSDK;
import com.pririzo.core.Util;
import com.pririzo.loginlib.YHLogin;
import com.pririzo.loginlib.YHRealNameCallback;
import com.pririzo.loginlib.activity.RealNameActivity;
import com.pririzo.loginlib.callback.YHLoginCallback;
import com.pririzo.loginlib.response.YHLoginResponse;
import com.pririzo.paylib.PaymentManager;
import com.pririzo.paylib.YHPayCallback;
import com.pririzo.tracklib.listener.IActivityHandler;
import com.pririzo.tracklib.logger.ILogger;

import java.util.Map;

import org.json.JSONObject;

/**
 * 实现埋点追踪单例类
 */

public final class YHInstance {

    private static YHInstance instance;
    private IActivityHandler activityHandler;
    private DeviceInfo deviceInfo;

    private YHConfig yhConfig;
    private String deepLink;

    /**
     * Copied into the config in onCreate, which overwrites whatever the caller had set there.
     */
    private Boolean startEnabled = null;
    private boolean startOffline = false;

    protected boolean random = false;

    private YHInstance() {

    }

    public void onCreate(YHConfig config) {
        if (config == null) {
            getLogger().error("YHConfig missing");
            return;
        }
        // A non-null handler means onCreate has already finished, so a second call is logged and
        // ignored and the first config stays in place.
        if (activityHandler != null) {
            getLogger().error("YHConfig already initialized");
            return;
        }

        config.startEnabled = startEnabled;
        config.startOffline = startOffline;

        // The handler must exist before sendAppOpen, because trackEvent dereferences it; swapping
        // these steps would throw on the first event.
        yhConfig = config;
        activityHandler = YHFactory.getActivityHandler(config);
        sendAppOpen();

        //init login
        YHLogin.getInstance().init(yhConfig.appId, yhConfig.appSecret, yhConfig.context);
        // The environment string is compared exactly: only "sandbox" turns debug mode on, and any
        // other value, null included, turns it off.
        YHLogin.getInstance().setDebug("sandbox".equals(yhConfig.environment));

        //init pay
        PaymentManager.getInstance().init(yhConfig.appId, yhConfig.appSecret, yhConfig.context, "sandbox".equals(yhConfig.environment));

    }

    private void sendAppOpen() {
        YHEvent event = new YHEvent("app_open");
        YHInstance.getInstance().trackEvent(event);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; creating it lazily
     * does not run onCreate.
     */
    public static synchronized YHInstance getInstance() {
        if (instance == null) {
            instance = new YHInstance();
        }
        return instance;
    }

    public String getSSid() {
        // Before onCreate the handler is null, so this call throws NullPointerException, and
        // trackEvent behaves the same way.
        return activityHandler.getSSid();
    }

    public void trackEvent(YHEvent yhEvent) {
        activityHandler.trackEvent(yhEvent);
    }

    private ILogger getLogger() {
        return YHFactory.getLogger();
    }

    public JSONObject getAppTag(Context context) {
        // The DeviceInfo is built once from the first context passed in and is reused on later
        // calls, whatever context those pass.
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo(context, "");
        }
        return deviceInfo.appTag;
    }

    public String getChannel(Context context) {
        // The HumeSDK channel wins; a null or empty one falls back to the "channel" tag, and if
        // that is null too an empty string is returned, so callers never get null.
        String channel = HumeSDK.getChannel(context);
        if (channel == null || channel.length() == 0) {
            channel = Util.tagValue(context, "channel");
        }

        return channel == null ? "" : channel;
    }

    /**
     * 设置深度链接
     */
    public void setDeepLink(String link) {
        this.deepLink = link;
    }

    /**
     * 获取深度链接
     */
    public String getDeepLink() {
        return deepLink;
    }

    public void onReward(String type, Map<String, String> map) {
        onAd(type, "on_reward", map);
    }

    public void onInter(String type, Map<String, String> map) {
        onAd(type, "on_inter", map);
    }

    public void onBanner(String type, Map<String, String> map) {
        onAd(type, "on_banner", map);
    }

    public void onSplash(String type, Map<String, String> map) {
        onAd(type, "on_splash", map);
    }

    public void onNative(String type, Map<String, String> map) {
        onAd(type, "on_native", map);
    }

    /**
     * The map must be non-null. Each entry goes through the checked String overload, and then
     * "type" is added last, so a valid type replaces any "type" key in the map: onReward("video",
     * {"type":"x","slot":"a"}) sends on_reward with {"type":"video","slot":"a"}.
     */
    private void onAd(String type, String eventName, Map<String, String> map) {
        YHEvent yhEvent = new YHEvent(eventName);
        for (String key : map.keySet()) {
            yhEvent.addCallbackParameter(key, map.get(key));
        }
        yhEvent.addCallbackParameter("type", type);

        trackEvent(yhEvent);
    }



    /**
     * 一键注册/登陆
     * @param activity   上下文
     * @param loginCallback    注册完成回调
     */
    public void quick(Activity activity, YHLoginCallback loginCallback) {
        YHLogin.getInstance().quick(activity, loginCallback);
    }

    /**
     * 登录/注册/忘记密码
     * @param activity   上下文
     * @param loginCallback  登录注册完成回调
     */
    public void login(Activity activity, YHLoginCallback loginCallback) {
        YHLogin.getInstance().login(activity, loginCallback);
    }

    /**
     * 弹出界面绑定手机号
     * @param activity   上下文
     * @param loginCallback 绑定回调
     */
    public void bindPhone(Activity activity, YHLoginCallback loginCallback) {
        YHLogin.getInstance().bindPhone(activity, loginCallback);
    }

    /**
     * start a real name verification activity
     */
    public void launchRealNameVerify(Activity activity) {
        RealNameActivity.show(activity);
    }

    /**
     * start a real name verification activity, forced when isMandatory is true
     */
    public void launchRealNameVerify(Activity activity, boolean isMandatory) {
        if (isMandatory) {
            RealNameActivity.force(activity);
        } else {
            RealNameActivity.show(activity);
        }
    }

    /**
     * quick login, then reports the result to realNameCallback
     * @param realNameCallback callback listener realNameCallback.onError() or realNameCallback.onSuccess()
     */
    public void realNameVerify(final Activity activity, final YHRealNameCallback realNameCallback) {

        //quick login
        quick(activity, new YHLoginCallback() {
            @Override
            public void onSuccess(YHLoginResponse loginResponse) {
                // The outer callback may be null. Only success or the exception is passed on; the
                // login response itself is dropped.
                if (realNameCallback != null) {
                    realNameCallback.onSuccess();
                }
            }

            @Override
            public void onError(Exception exception) {
                if (realNameCallback != null) {
                    realNameCallback.onError(exception);
                }
            }
        });


    }

    /**
     * quick pre-authentication
     * @param realName realName
     * @param idCardNo idCardNo
     * @param realNameCallback callback listener realNameCallback.onError() or realNameCallback.onSuccess()
     */
    public void realNameVerify(String realName, String idCardNo, final YHLoginCallback realNameCallback) {
        YHLogin.getInstance().realNameVerify(realName, idCardNo, realNameCallback);
    }



    /**
     * 支付
     * @param activity   上下文
     * @param orderNo    支付订单信息
     * @param yhPayCallbackListener   支付回调函数
     */
    public void pay(Activity activity, String orderNo, String extra, YHPayCallback yhPayCallbackListener) {
        PaymentManager.getInstance().pay(activity, orderNo, extra, yhPayCallbackListener);
    }

    /**
     * activity中回调调用，在整合使用时请调用此方法
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param data        返回数据
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PaymentManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }



    /**
     * 广告随机ab账号登录
     */
    public void randomAccount() {
        // The flag is only ever set to true, and nothing in this class clears it.
        this.random = true;
    }

    /**
     * @return true 随机登录
     */
    public boolean isRandomAccount() {
        return this.random;
    }

    /**
     * @return sdk的版本
     */
    public String getSdkVersion() {
        return "1.0.3";
    }

    /**
     * These lifecycle hooks are accepted but do nothing.
     */
    public void onResume(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
