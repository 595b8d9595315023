package com.pririzo.tracklib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.pririzo.tracklib.logger.ILogger;

import java.util.HashMap;
import java.util.Map;

public class Reflection {

    /**
     * {"imei": ...} read from TelephonyManager through reflection, null where it can't be read or
     * isn't permitted.
     */
    public static Map<String, String> getImeiParameters(Context context, ILogger logger) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            Object telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE);
            Object imei = telephonyManager.getClass().getMethod("getImei").invoke(telephonyManager);
            if (imei == null) {
                return null;
            }
            Map<String, String> parameters = new HashMap<>();
            parameters.put("imei", imei.toString());
            return parameters;
        } catch (Throwable t) {
            logger.debug("imei not readable: %s", t.getMessage());
            return null;
        }
    }

    /**
     * Nothing in this project provides an OAID, so there is none to give.
     */
    public static Map<String, String> getOaidParameters(Context context, ILogger logger) {
        return null;
    }
}
