/*
 * Stores and reads strings in a private SharedPreferences file that each call picks by name.
 */
package com.pririzo.core;

import android.content.Context;

/**
 * Small key-value store over the SharedPreferences of the given name.
 */
public class LocalData {

    public static void setUserLocalData(Context context, String name, String key, String value) {
        // commit writes synchronously, so a get that follows sees the value.
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getUserLocalData(Context context, String name, String key, String def) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, def);
    }
}
