/*
 * Stand-in for Alipay's client (com.alipay.sdk.app.PayTask), which needs the Alipay app or its
 * cashier pages. It is a billing stand-in: it answers unpaid (resultStatus "6001", the user left)
 * unless a test's own call sets another answer with setNextResult.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus;
    private static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /**
     * Answers the order: unpaid, or the status a test set, used once.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
            status = nextStatus == null ? "6001" : nextStatus;
            nextStatus = null;
        }
        boolean left = "6001".equals(status);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", left ? "" : orderInfo);
        result.put("memo", left ? "用户中途取消" : "");
        return result;
    }

    /** For tests only: the status the next payV2 answers. */
    public static synchronized void setNextResult(String resultStatus) {
        nextStatus = resultStatus;
    }

    /** For tests only: the order info that the last payV2 got. */
    public static synchronized String getLastOrderInfo() {
        return lastOrderInfo;
    }
}
