/*
 * Contract of the tracker's activity handler. It is set up with init and fed events and the app
 * lifecycle through trackEvent, onResume and onPause. setEnabled switches it, it answers queries
 * for its config, context, device info, state, attribution and ids, and it has teardown.
 */
package com.pririzo.tracklib.listener;

import android.content.Context;

import com.pririzo.tracklib.ActivityState;
import com.pririzo.tracklib.DeviceInfo;
import com.pririzo.tracklib.SessionParameters;
import com.pririzo.tracklib.YHAttribution;
import com.pririzo.tracklib.YHConfig;
import com.pririzo.tracklib.YHEvent;

public interface IActivityHandler {
    void init(YHConfig config);

    void trackEvent(YHEvent event);

    boolean isEnabled();

    void setEnabled(boolean enabled);

    void onResume();

    void onPause();

    String getAdid();

    YHConfig getYHConfig();

    Context getContext();

    DeviceInfo getDeviceInfo();

    YHAttribution getAttribution();

    void teardown();

    ActivityState getActivityState();

    SessionParameters getSessionParameters();

    void setDeepLink(String deepLink);

    String getSSid();
}
