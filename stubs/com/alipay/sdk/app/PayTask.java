// Stand-in for Alipay's PayTask (com.alipay.sdk.app). The served SDK talks to Alipay's hosts and
// app, which can't be had here. A payment answers unpaid ("6001", cancelled by the user) unless a
// test's own call has set the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public static final String STATUS_PAID = "9000";
    public static final String STATUS_CANCELLED = "6001";

    private static String sNextStatus;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the status the next payV2 answers, once.
     */
    public static synchronized void setNextResultStatus(String status) {
        sNextStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        String status;
        synchronized (PayTask.class) {
            status = sNextStatus != null ? sNextStatus : STATUS_CANCELLED;
            sNextStatus = null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", STATUS_PAID.equals(status) ? "" : "用户取消");
        return result;
    }
}
