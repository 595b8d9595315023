/*
 * Holds one tracking event: a name, optional order and callback ids, a revenue and currency pair,
 * and two JSON maps of callback and partner parameters that are created lazily. The constructor
 * and setRevenue check their input and log a rejection instead of throwing, which leaves the
 * fields unset, so callers check isValid() before passing the event on. String parameters must
 * pass Util.isValidParameter before they are stored, while the Object overload stores values
 * without that check.
 */
package com.pririzo.tracklib;

import com.pririzo.core.Util;
import com.pririzo.tracklib.logger.ILogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The event's name stays null when the constructor rejects it, and isValid() reports that.
 * Parameter maps stay null until the first parameter is added.
 */
public class YHEvent {

    String eventName;
    String orderId;
    String callbackId;

    JSONObject partnerParameters;
    JSONObject callbackParameters;

    /**
     * Revenue and currency are assigned together or not at all, so both stay null until a
     * setRevenue call passes its checks.
     */
    Double revenue;
    String currency;

    private static ILogger logger = YHFactory.getLogger();

    public YHEvent(String eventName) {
        // A null or empty name is only logged. The object is still built, but isValid() returns
        // false.
        if (!checkEventName(eventName, logger)) return;

        this.eventName = eventName;
    }

    public void setRevenue(double amount, String currency) {
        // The primitive amount is boxed, so checkRevenue never sees null here and only a negative
        // amount, a null currency or an empty currency is rejected: (-1.0, "EUR") or (9.99, "")
        // leave the earlier values as they were.
        if (!checkRevenue(amount, currency)) return;

        this.revenue = amount;
        this.currency = currency;
    }

    public void addCallbackParameter(String key, String value) {
        if (!Util.isValidParameter(key,        "key",   "Callback")) return;
        if (!Util.isValidParameter(value,      "value", "Callback")) return;

        // The map is created on first use, and a repeated key replaces the earlier value, as
        // JSONObject.put does.
        if (callbackParameters == null) {
            callbackParameters = new JSONObject();
        }

        try {
            callbackParameters.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addPartnerParameter(String key, String value) {
        if (!Util.isValidParameter(key,        "key",   "Partner")) return;
        if (!Util.isValidParameter(value,      "value", "Partner")) return;

        if (partnerParameters == null) {
            partnerParameters = new JSONObject();
        }

        try {
            partnerParameters.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This overload checks neither key nor value, unlike the String overload; onAd reaches the
     * String overload because its map values are Strings.
     */
    public void addCallbackParameter(String key, Object value) {
        if (callbackParameters == null) {
            callbackParameters = new JSONObject();
        }

        try {
            callbackParameters.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }

    public boolean isValid() {
        return eventName != null;
    }

    private static boolean checkEventName(String eventName, ILogger logger) {
        if (eventName == null) {
            logger.error("Missing Event Name");
            return false;
        }
        // An empty name fails here, but a blank one such as " " has length 1 and passes.
        if (eventName.length() <= 0) {
            logger.error("Event Token can't be empty");
            return false;
        }
        return true;
    }

    private boolean checkRevenue(Double revenue, String currency) {
        if (revenue != null) {
            if (revenue < 0.0) {
                logger.error("Invalid amount " + "%.5f", revenue);
                return false;
            }
            if (currency == null) {
                logger.error("Currency must be set with revenue");
                return false;
            }
            if (currency.equals("")) {
                logger.error("Currency is empty");
                return false;
            }
        } else {
            // A currency without revenue is rejected, so a currency is never stored on its own.
            if (currency != null) {
                logger.error("Revenue must be set with currency");
                return false;
            }
        }
        return true;
    }
}
