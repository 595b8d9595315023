/*
 * Collects the package name, version name, Android id and manifest meta-data once, in the
 * constructor. PackageBuilder copies the first three into each event.
 */
package com.pririzo.tracklib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.pririzo.core.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    String packageName;
    String appVersion;
    String androidId;
    /**
     * The host app's tags: the <meta-data> entries of its manifest, empty when there are none.
     */
    JSONObject appTag = new JSONObject();

    public DeviceInfo(Context context, String sdkPrefix) {
        packageName = context.getPackageName();
        androidId = Util.getAndroidId(context);
        PackageManager pm = context.getPackageManager();
        // A failed lookup is logged and leaves appVersion null, and appTag keeps whatever was
        // copied before the failure.
        try {
            appVersion = pm.getPackageInfo(packageName, 0).versionName;
            ApplicationInfo info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                for (String key : metaData.keySet()) {
                    // Values keep their meta-data type, so an integer entry stays a number in the
                    // JSON.
                    appTag.put(key, metaData.get(key));
                }
            }
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            YHFactory.getLogger().error("device info: %s", e.getMessage());
        }
    }
}
