/*
 * Singleton that holds the app credentials and the current login session, and sends account
 * requests to the login service. init must run first: it stores appId, appKey and the Context, and
 * restores the last saved YHLoginResponse from local storage. Most request methods build a request
 * object, call create() on it, post it as JSON through HTTPTools and, on success, replace
 * loginResponse and persist it, so token, bind and real-name state survive restarts. getToken
 * supplies the header that HTTPTools adds to every post. smsLogin and binPhoneWeb report success
 * through the callback and bindPhoneCallback fields set earlier by login and bindPhone.
 */
package com.pririzo.loginlib;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.pririzo.core.LocalData;
import com.pririzo.loginlib.activity.LoginActivity;
import com.pririzo.loginlib.callback.YHLoginCallback;
import com.pririzo.loginlib.callback.YHWebCallback;
import com.pririzo.loginlib.callback.YHWebRealNameCallBack;
import com.pririzo.loginlib.callback.YHWebResultCallback;
import com.pririzo.loginlib.reqest.YHBaseRequest;
import com.pririzo.loginlib.reqest.YHBindPhoneRequest;
import com.pririzo.loginlib.reqest.YHLoginRequest;
import com.pririzo.loginlib.reqest.YHPhoneLoginRequest;
import com.pririzo.loginlib.reqest.YHRealConfigRequest;
import com.pririzo.loginlib.reqest.YHSmsRequest;
import com.pririzo.loginlib.reqest.YHTokenRequest;
import com.pririzo.loginlib.response.HttpDataResponse;
import com.pririzo.loginlib.response.Result;
import com.pririzo.loginlib.response.YHLoginResponse;
import com.pririzo.loginlib.response.YHLoginWebResult;
import com.pririzo.loginlib.response.YHRealConfigResponse;
import com.pririzo.tracklib.YHFactory;
import com.pririzo.tracklib.YHInstance;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class YHLogin {
    private static String TAG = "YHLogin";

    /**
     * getBaseUrl picks between these two hosts according to the debug flag.
     */
    private static String BaseDebugUrl = "https://pub-test.login-service.example";
    private static String BaseUrl = "https://app.login-service.example";
    private Context context;

    /**
     * Set by quick and handed to YHRealNameManager after each successful doHttp.
     */
    protected Activity activity;

    private static YHLogin yhLogin;

    /**
     * Set by login(); smsLogin reports a successful login through this field, while its own
     * callback parameter only receives failures as JSON strings.
     */
    protected YHLoginCallback callback;
    /**
     * Set by bindPhone; binPhoneWeb notifies it once the server confirms the bind.
     */
    protected YHLoginCallback bindPhoneCallback;

    private boolean debug = false;

    private String appId;
    private String appKey;
    private boolean isInit = false;
    /**
     * Current session, or null until init restores one or a login succeeds; getToken, getAccountId
     * and the bind and real-name checks all read it.
     */
    private YHLoginResponse loginResponse;

    private YHLogin() {

    }


    /**
     * quick refuses to run until this has set isInit; the other request methods do not check the
     * flag and read appId and appKey as they are.
     */
    public void init(String appId, String appKey,Context context) {
        this.appId = appId;
        this.appKey = appKey;
        this.context = context;
        this.loadLoginResponse();
        isInit = true;
    }


    /**
     * synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized YHLogin getInstance() {
        if (yhLogin == null) {
            yhLogin = new YHLogin();
        }
        return yhLogin;
    }

    public  boolean isDebug() {
        return debug;
    }

    public  String getAccountId(){
        return loginResponse==null?null:loginResponse.getUserId();
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * The activity is stored even when callback is null. The saved token is validated first; any
     * failure there, whether no session, a random account, a network error or a server rejection,
     * falls through to account creation, and both paths end in doHttp, which stores the new
     * session.
     */
    public void quick(final Activity activity, final YHLoginCallback callback) {
        this.activity = activity;
        if (callback == null) {
            return;
        }
        if (!isInit) {
            callback.onError(new Exception("not call int function"));
            return;
        }
        this.tokenLogin(new YHLoginCallback() {
            @Override
            public void onSuccess(YHLoginResponse response) {
                callback.onSuccess(response);
            }

            @Override
            public void onError(Exception e) {
                // Token login failed: fall back to creating an account
                YHLoginRequest request = new YHLoginRequest(appId, appKey, context);
                doHttp(request, getLoginUrl(), callback);
            }
        });
    }

    /**
     * On a transport failure the web callback gets {"code":-1,"msg":"server error"}, and on a
     * server rejection it gets the whole Result serialized. A successful bind does not call it;
     * bindPhoneCallback receives the updated session instead.
     */
    public void binPhoneWeb(String phone, String code, final YHWebResultCallback callback) {
        YHBindPhoneRequest request = new YHBindPhoneRequest(this.appId, this.appKey, phone, code);
        try {
            request.create();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        Gson gson = new Gson();
        HTTPTools.post(getBindUrl(), gson.toJson(request), new HttpDataResponse<Result<String>>() {
            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("code", -1);
                        json.put("msg", "server error");
                        callback.onResult(json.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(Result<String> result) {
                if (result.isSuccess()) {
                    Log.d(TAG, "bind success");
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Closes the login screen, marks the session as bound, stores the
                            // masked phone and persists everything before notifying
                            // bindPhoneCallback.
                            LoginActivity.finsh();
                            loginResponse.setBind(true);
                            // Mask the middle four digits of the phone number
                            String pattern = "(\\d{3})\\d{4}(\\d{4})";
                            // Example: "13812345678" becomes "138****5678". The pattern needs
                            // eleven consecutive digits, and a shorter number is stored unchanged.
                            String maskedPhone = phone.replaceAll(pattern, "$1****$2");
                            loginResponse.setPhone(maskedPhone);
                            writeLoginResponse();
                            if (bindPhoneCallback != null) {
                                bindPhoneCallback.onSuccess(loginResponse);
                            }
                        }
                    });
                } else if (callback != null) {
                    callback.onResult(new Gson().toJson(result));
                }
            }
        });

    }

    /**
     * Rejects the call when there is no session or the account is already bound. Otherwise it
     * stores the callback for binPhoneWeb and opens the bind view. The view's loginCallback is
     * empty, so only errors reach the caller from here.
     */
    public void bindPhone(Activity activity, final YHLoginCallback bindPhoneCallback) {
        if (loginResponse == null) {
            if (bindPhoneCallback != null) {
                bindPhoneCallback.onError(new Exception("not login"));
            }
            return;
        } else if (loginResponse.isBind()) {
            if (bindPhoneCallback != null) {
                bindPhoneCallback.onError(new Exception("user is bind"));
            }
            return;
        }
        this.bindPhoneCallback = bindPhoneCallback;
        LoginActivity.showBindPhoneView(activity, new YHWebCallback() {
            @Override
            public void loginCallback(YHLoginResponse response) {
            }

            @Override
            public void error(Exception e) {
                e.printStackTrace();
                if (YHLogin.this.bindPhoneCallback != null) {
                    YHLogin.this.bindPhoneCallback.onError(e);
                }
            }
        });
    }


    /**
     * Shared path for token validation and account creation; callback must not be null. create()
     * runs before serialization so whatever it fills in is included in the JSON, and if it throws
     * NoSuchAlgorithmException nothing is sent.
     */
    private void doHttp(YHBaseRequest request, final String url, final YHLoginCallback callback) {
        try {
            request.create();
        } catch (NoSuchAlgorithmException e) {
            callback.onError(e);
            e.printStackTrace();
            return;
        }
        Gson gson = new Gson();
        String requestJson = gson.toJson(request);
        YHFactory.getLogger().debug(url);
        YHFactory.getLogger().debug(requestJson);
        HTTPTools.post(url, requestJson, new HttpDataResponse<Result<YHLoginResponse>>() {
            @Override
            public void onError(Exception e) {
                callback.onError(e);
                Log.d(TAG, "onError local");
            }

            @Override
            public void onSuccess(Result<YHLoginResponse> result) {
                if (result.isSuccess()) {
                    // The session is stored and persisted before the callback runs, so getToken
                    // already returns the new token inside onSuccess.
                    YHLogin.this.loginResponse =  result.getData();
                    YHLogin.this.writeLoginResponse();
                    callback.onSuccess(result.getData());
                    Log.d(TAG, "post");
                    YHRealNameManager.getInstance().onLoginResponse(activity);
                } else {
                    callback.onError(new Exception(result.getMsg()));
                    Log.d(TAG, "onSuccess local");
                }
            }
        });
    }

    /**
     * On success the login screen is closed and the session saved, and the result goes to the
     * callback field set by login(). The callback parameter only receives failures, as
     * {"code":-1,...} or as the serialized Result.
     */
    public void smsLogin(String phone, String code, final YHWebResultCallback callback) {
        YHPhoneLoginRequest phoneLoginRequest = new YHPhoneLoginRequest(this.appId, this.appKey, phone, code);
        try {
            phoneLoginRequest.create();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        HTTPTools.post(getPhoneLoginUrl(), gson.toJson(phoneLoginRequest), new HttpDataResponse<Result<YHLoginResponse>>() {

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                if (callback == null) {
                    return;
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("code", -1);
                    json.put("msg", "server error");
                    callback.onResult(json.toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

            @Override
            public void onSuccess(Result<YHLoginResponse> result) {
                if (result.isSuccess()) {
                    LoginActivity.finsh();
                    YHLogin.getInstance().loginResponse = result.getData();
                    YHLogin.getInstance().writeLoginResponse();
                    if (YHLogin.this.callback != null) {
                        YHLogin.this.callback.onSuccess(result.getData());
                    }
                } else if (callback != null) {
                    callback.onResult(new Gson().toJson(result));
                }
            }
        });

    }

    /**
     * The callback receives the serialized Result whether the server accepted or rejected the
     * request; only a transport failure yields the local code -1 message.
     */
    public void sendSms(final String phone, final YHLoginWebResult callback) {
        YHSmsRequest smsRequest = new YHSmsRequest(this.appId, this.appKey, phone);
        try {
            smsRequest.create();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        HTTPTools.post(getSmsUrl(), gson.toJson(smsRequest), new HttpDataResponse<Result<JsonObject>>() {

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("code", -1);
                        json.put("msg", "server error");
                        callback.onResult(json.toString());
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            @Override
            public void onSuccess(Result<JsonObject> result) {
                Log.d(TAG, result.getMsg());
                if (callback != null) {
                    callback.onResult(new Gson().toJson(result));
                }
            }
        });
    }

    /**
     * Each URL builder joins getBaseUrl with a fixed path at call time, so setDebug affects every
     * request sent after it.
     */
    protected String getLoginUrl() {
        return String.format("%s%s", getBaseUrl(), "/api/game/v1/account/create");
    }

    protected String getTokenUrl() {
        return String.format("%s%s", getBaseUrl(), "/api/game/v1/token/validate");
    }

    protected String getSmsUrl() {
        return String.format("%s%s", getBaseUrl(), "/api/game/v1/smscode/send");
    }

    protected String getPhoneLoginUrl() {
        return String.format("%s%s", getBaseUrl(), "/api/game/v1/account/smsLogin");
    }

    protected String getBindUrl() {
        return String.format("%s%s", getBaseUrl(), "/api/game/v1/account/bindPhone");
    }

    protected String getRealUrl() {
        return String.format("%s%s", getBaseUrl(), "/api/game/v1/account/realNameVerify");
    }

    protected String getRealConfigUrl() {
        return String.format("%s%s", getBaseUrl(), "/api/game/v1/config/realName");
    }

    /**
     * Validation is skipped when there is no saved session or YHInstance reports a random account;
     * the resulting "no token" error is what makes quick create an account.
     */
    private void tokenLogin(YHLoginCallback callback) {
        if (loginResponse != null && !YHInstance.getInstance().isRandomAccount()) {
            YHTokenRequest tokenRequest = new YHTokenRequest(appId, appKey,this.loginResponse.getToken());
            doHttp(tokenRequest, getTokenUrl(), callback);
            return;
        }
        if (callback != null) {
            callback.onError(new Exception("no token"));
        }
    }

    /**
     * Stores the callback so that smsLogin can report to it, then opens the login view on the UI
     * thread and forwards the view's own results to the same callback.
     */
    public void login(final Activity activity, final YHLoginCallback callback) {
        this.callback = callback;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginActivity.showLoginView(activity, new YHWebCallback() {
                    @Override
                    public void loginCallback(YHLoginResponse response) {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                    }

                    @Override
                    public void error(Exception e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                });

            }
        });
    }

    /**
     * The body holds only idNumber and realName; unlike the other requests it carries no appId or
     * appKey and skips create().
     */
    public void realNameVerify(String name, String code, final YHLoginCallback callback) {
        if (name == null || code == null) {
            if (callback != null) {
                callback.onError(new Exception("name or code is null"));
            }
            return;
        }
        if (this.loginResponse == null) {
            if (callback != null) {
                callback.onError(new Exception("user not login"));
            }
            return;
        }

        JSONObject json = new JSONObject();
        try {
            json.put("idNumber", code);
            json.put("realName", name);

            HTTPTools.post(getRealUrl(), json.toString(), new HttpDataResponse<Result<YHLoginResponse>>() {

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError(e);
                    }
                }

                @Override
                public void onSuccess(Result<YHLoginResponse> result) {
                    if (result.isSuccess()) {
                        Log.d(TAG, "bind success");
                        // Keep the current session's token and expiry on the updated user data
                        YHLoginResponse response = result.getData();
                        response.setExpire(loginResponse.getExpire());
                        response.setToken(loginResponse.getToken());
                        loginResponse = response;
                        writeLoginResponse();
                        if (callback != null) {
                            callback.onSuccess(loginResponse);
                        }

                    } else {
                        Log.e(TAG, result.getMsg());
                        if (callback != null) {
                            callback.onError(new Exception(result.getMsg()));
                        }
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through the Object overload of HTTPTools.post; a result marked unsuccessful becomes
     * onError carrying the server's message.
     */
    public void postRealNameConfig(final YHWebRealNameCallBack realNameCallBack) {
        YHRealConfigRequest request = new YHRealConfigRequest(this.appId, this.appKey);
        try {
            request.create();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        HTTPTools.post(getRealConfigUrl(), request, new HttpDataResponse<Result<YHRealConfigResponse>>() {
            @Override
            public void onError(Exception e) {
                if (realNameCallBack != null) {
                    realNameCallBack.onError(e);
                }
            }

            @Override
            public void onSuccess(Result<YHRealConfigResponse> result) {
                if (realNameCallBack != null) {
                    if (result.isSuccess()) {
                        YHRealConfigResponse response = result.getData();
                        realNameCallBack.onSuccess(response);
                    } else {
                        realNameCallBack.onError(new Exception(result.getMsg()));
                    }
                }

            }
        });
    }

    /**
     * HTTPTools calls this on every post to decide whether to add the token header.
     */
    public String getToken() {
        return this.loginResponse==null?null:this.loginResponse.getToken();
    }

    private String getBaseUrl() {
        return debug ? BaseDebugUrl : BaseUrl;
    }

    /**
     * Saves the session as JSON under "userInfo"/"loginResponse"; a null session is never written,
     * so it cannot erase a stored one.
     */
    private void writeLoginResponse() {
        if(loginResponse==null){
            return;
        }
        LocalData.setUserLocalData(context,"userInfo","loginResponse",new Gson().toJson(loginResponse));
    }

    /**
     * Reads the same keys that writeLoginResponse writes. If nothing is stored, or the JSON does
     * not parse, loginResponse stays as it was.
     */
    private void loadLoginResponse() {
        String json = LocalData.getUserLocalData(context,"userInfo","loginResponse",null);
        if(json==null){
            return;
        }
        try {
            loginResponse=  new Gson().fromJson(json,YHLoginResponse.class);
        }catch (Exception e){
            Log.d(TAG, "loadLoginResponse: load is null");
        }
    }

    public YHLoginResponse getLoginResponse() {
        return loginResponse;
    }
}
