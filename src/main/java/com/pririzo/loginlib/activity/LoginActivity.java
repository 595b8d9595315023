/*
 * Hosts a bridged WebView that shows a bundled H5 login or phone-binding page and relays the
 * page's JavaScript calls to YHLogin. The static launchers store the caller's callback and a mode
 * in static fields (1 login, 2 bind phone) before starting the activity. onCreate then reads the
 * mode to load the page and register the matching handlers. isRun blocks a second launch until the
 * page is closed by the close button, the back key or finsh. Replies from YHLogin go back to the
 * page on the UI thread.
 */
package com.pririzo.loginlib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pririzo.jsbridge.BridgeHandler;
import com.pririzo.jsbridge.BridgeWebView;
import com.pririzo.jsbridge.CallBackFunction;
import com.pririzo.jsbridge.DefaultHandler;
import com.pririzo.loginlib.YHLogin;
import com.pririzo.loginlib.callback.YHWebCallback;
import com.pririzo.loginlib.callback.YHWebResultCallback;
import com.pririzo.loginlib.response.YHLoginWebResult;
import com.pririzo.tracklib.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    BridgeWebView webView;
    Button closeButton;
    /**
     * Static state shared by the launchers, the running instance and finsh; state -1 means no mode
     * is set.
     */
    private static YHWebCallback webCallback = null;
    private static Activity current = null;
    private static int state = -1;
    private static boolean isRun = false;

    public static void showLoginView(Activity activity, YHWebCallback callback) {
        // A second request while one is open fails at once with "is running" and leaves the first
        // caller's callback in place.
        if (isRun) {
            if (callback != null) {
                callback.error(new Exception("is running"));
            }
            return;
        }
        isRun = true;
        webCallback = callback;
        // Read by onCreate to choose the login page.
        state = 1;
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    public static void showBindPhoneView(Activity activity, YHWebCallback callback) {
        if (isRun) {
            if (callback != null) {
                callback.error(new Exception("is running"));
            }
            return;
        }
        isRun = true;
        webCallback = callback;
        // Read by onCreate to choose the phone-binding page.
        state = 2;
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Lets the static finsh close this instance.
        current = this;
        webView = findViewById(R.id.login_web);
        closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel is reported once, and the callback is cleared so nothing can report
                // on it again.
                if (webCallback != null) {
                    webCallback.error(new Exception("user cancel"));
                    webCallback = null;
                }
                isRun = false;
                current = null;
                finish();

            }
        });
        // Any other state, such as -1 after finsh, loads no page.
        if (state == 1) {
            showLogin();
        } else if (state == 2) {
            showBindPhone();
        }

    }

    /**
     * The back key closes the page as the close button does.
     */
    @Override
    public void onBackPressed() {
        closeButton.performClick();
    }

    /**
     * The page calls "sendSms" with JSON holding phoneNumber. The reply string from YHLogin is
     * passed back unchanged. Bad JSON or a missing field is only printed, and the page gets no
     * reply.
     */
    protected void registerSms() {
        webView.registerHandler("sendSms", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                try {
                    JSONObject object = new JSONObject(data);
                    String mobile = object.getString("phoneNumber");

                    YHLogin.getInstance().sendSms(mobile, new YHLoginWebResult() {
                        @Override
                        public void onResult(String data) {
                            if (function != null) {
                                // The bridge reply touches the WebView, so it is posted to the UI
                                // thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        function.onCallBack(data);
                                    }
                                });

                            }

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }


    /**
     * The page calls "bindPhone" with phoneNumber and code. Unlike the other handlers, any
     * exception here is also sent to webCallback.error, though the page stays open and the
     * callback stays set.
     */
    protected void registerBindPhone() {
        webView.registerHandler("bindPhone", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                try {
                    JSONObject object = new JSONObject(data);
                    String mobile = object.getString("phoneNumber");

                    String code = object.getString("code");
                    YHLogin.getInstance().binPhoneWeb(mobile, code, new YHWebResultCallback() {
                        @Override
                        public void onResult(String callData) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (function != null) {
                                        function.onCallBack(callData);
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (webCallback!=null) {
                        webCallback.error(e);
                    }
                }

            }
        });
    }

    /**
     * The page calls "smsLogin" with phoneNumber and code. A parse error is only printed, and the
     * page gets no reply.
     */
    protected void registerSmsLogin() {
        webView.registerHandler("smsLogin", new BridgeHandler() {
            @Override
            public void handler(String data, final CallBackFunction function) {
                try {
                    JSONObject object = new JSONObject(data);
                    String mobile = object.getString("phoneNumber");
                    String code = object.getString("code");
                    YHLogin.getInstance().smsLogin(mobile, code, new YHWebResultCallback() {
                        @Override
                        public void onResult(String callData) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (function != null) {
                                        function.onCallBack(callData);
                                    }

                                }
                            });

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    void showBindPhone() {
        // The binding page needs both sendSms and bindPhone, so both are registered by name on
        // this WebView.
        webView.loadUrl("file:///android_asset/h5_login/bind_phone.html");
        webView.setDefaultHandler(new DefaultHandler());
        registerSms();
        registerBindPhone();
    }

    void showLogin() {
        // The login page gets smsLogin and sendSms, but not bindPhone.
        webView.loadUrl("file:///android_asset/h5_login/index.html");
        webView.setDefaultHandler(new DefaultHandler());
        registerSmsLogin();
        registerSms();
    }

    /**
     * Can be called from any thread. It posts to the open page's UI thread, closes the page and
     * resets all static state so the next launch is allowed. The stored callback is not called and
     * stays until the next launch replaces it. Nothing happens when no page is open.
     */
    public static void finsh() {
        if (current != null) {
            current.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    current.finish();
                    current = null;
                    isRun = false;
                    state = -1;
                }
            });
        }

    }


}
