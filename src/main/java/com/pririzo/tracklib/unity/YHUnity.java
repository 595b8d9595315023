/*
 * Static entry points that forward to the shared YHInstance: init builds a YHConfig and passes it
 * to onCreate, trackEvent turns a JSON object string into callback parameters on a YHEvent, and
 * realNameVerify starts real-name verification on the main thread.
 */
package com.pririzo.tracklib.unity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pririzo.loginlib.YHRealNameCallback;
import com.pririzo.tracklib.YHConfig;
import com.pririzo.tracklib.YHEvent;
import com.pririzo.tracklib.YHInstance;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class YHUnity {

    static String TAG = "YHUnity";

    static public void init(Context context, String appId, String appKey, boolean isSandbox) {
        // isSandbox only chooses the environment string passed to YHConfig, "sandbox" when true
        // and "production" otherwise.
        YHConfig config = new YHConfig(context, appId, appKey, isSandbox ? "sandbox" : "production");
        YHInstance.getInstance().onCreate(config);
    }

    static public String getChannel(Context context) {
        return YHInstance.getInstance().getChannel(context);
    }

    static public void trackEvent(String event, String parameter) {
        YHEvent yhEvent = new YHEvent(event);
        // A null parameter skips parsing, and the event is tracked with no callback parameters.
        if (parameter != null) {
            try {
                JSONObject jsonObject = new JSONObject(parameter);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Values are passed as org.json parsed them, so a nested object or array
                    // arrives as a JSONObject or JSONArray rather than a string.
                    yhEvent.addCallbackParameter(key, jsonObject.get(key));
                }

            } catch (JSONException e) {
                // Malformed JSON fails in the constructor before any key is added, so the event is
                // still tracked below, just without parameters.
                e.printStackTrace();
            }
        }

        YHInstance.getInstance().trackEvent(yhEvent);
    }


    static public void realNameVerify(Activity activity) {
        // Posting to the main looper lets callers on any thread start verification, and this
        // method returns before verification begins.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                YHInstance.getInstance().realNameVerify(activity, new YHRealNameCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "实名认证调用成功");
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, "实名认证调用失败");
                        e.printStackTrace();
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        // Each failure schedules another full attempt 30000 ms (30 s) later. Retries
                        // continue until onSuccess, or stop once the activity is finishing.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                Log.d(TAG, "重新拉起实名认证");
                                // Each retry posts a new main-thread attempt with a fresh
                                // callback.
                                realNameVerify(activity);
                            }
                        }, 30000);
                    }
                });
            }
        });
    }
}
