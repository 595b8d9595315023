/*
 * Stand-in for HumeSDK, which reads a channel block written into a signed APK. Nothing built here
 * carries one, so it finds no channel.
 */
package com.bytedance.hume.readapk;

import android.content.Context;

public class HumeSDK {
    public static String getChannel(Context context) {
        return null;
    }
}
