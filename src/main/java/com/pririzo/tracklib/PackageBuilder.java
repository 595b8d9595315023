/*
 * Builds one event's JSON from the event's own fields, from the app id and environment in
 * YHConfig, and from device and counter values that DeviceInfo and ActivityState hold when it is
 * called.
 */
package com.pririzo.tracklib;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON the tracker gets for an event.
 */
public class PackageBuilder {
    private final YHConfig config;
    private final DeviceInfo deviceInfo;
    private final ActivityState activityState;

    public PackageBuilder(YHConfig config, DeviceInfo deviceInfo, ActivityState activityState) {
        this.config = config;
        this.deviceInfo = deviceInfo;
        this.activityState = activityState;
    }

    public JSONObject getEventParameters(YHEvent event, boolean isInDelay) {
        JSONObject json = new JSONObject();
        try {
            json.put("event_name", event.eventName);
            // revenue and currency are sent together, and only when revenue is set.
            if (event.revenue != null) {
                json.put("revenue", event.revenue);
                json.put("currency", event.currency);
            }
            // A null value removes the key in put, so an unset order or callback id is left out.
            json.put("order_id", event.orderId);
            json.put("callback_id", event.callbackId);
            json.put("callback_params", event.callbackParameters);
            json.put("partner_params", event.partnerParameters);
            json.put("app_id", config.appId);
            json.put("environment", config.environment);
            json.put("package_name", deviceInfo.packageName);
            json.put("app_version", deviceInfo.appVersion);
            json.put("android_id", deviceInfo.androidId);
            json.put("event_count", activityState.eventCount);
        } catch (JSONException e) {
            YHFactory.getLogger().error("event parameters: %s", e.getMessage());
        }
        return json;
    }
}
