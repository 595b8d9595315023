/*
 * Static helpers for device ids, random ids, parameter checks and app tags. A value that can't be
 * read comes back as null, and isValidParameter logs through the tracker's shared logger.
 */
package com.pririzo.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.pririzo.tracklib.YHFactory;
import com.pririzo.tracklib.YHInstance;

import java.util.UUID;

public class Util {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The Wi-Fi MAC address, or null when there is no Wi-Fi or it can't be read.
     */
    public static String getMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A missing WifiManager or missing connection info ends in null, not an exception.
            WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
            return info == null ? null : info.getMacAddress();
        } catch (Exception e) {
            return null;
        }
    }

    public static String createUuid() {
        // A fresh random 36-character UUID text on each call.
        return UUID.randomUUID().toString();
    }

    /**
     * True only for a non-null, non-empty value. null and "" each log their own error and give
     * false, with parameterName formatted first: "<parameterName> parameter <attributeType> is
     * missing".
     */
    public static boolean isValidParameter(String value, String attributeType, String parameterName) {
        if (value == null) {
            YHFactory.getLogger().error("%s parameter %s is missing", parameterName, attributeType);
            return false;
        }
        if (value.equals("")) {
            YHFactory.getLogger().error("%s parameter %s is empty", parameterName, attributeType);
            return false;
        }
        return true;
    }

    /**
     * One of the app's tags, or null when the app has no such tag.
     */
    public static String tagValue(Context context, String key) {
        // optString with a null fallback gives null for an absent key.
        return YHInstance.getInstance().getAppTag(context).optString(key, null);
    }
}
