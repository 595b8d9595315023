/*
 * Values the tracker is set up with. The constructor stores the app key as appSecret; the other
 * fields stay null or false until set in-package.
 */
package com.pririzo.tracklib;

import android.content.Context;

public class YHConfig {
    Context context;
    String appId;
    String appSecret;
    String environment;
    String processName;
    Boolean startEnabled;
    boolean startOffline;
    String sdkPrefix;

    public YHConfig(Context context, String appId, String appKey, String environment) {
        this.context = context;
        this.appId = appId;
        this.appSecret = appKey;
        this.environment = environment;
    }
}
