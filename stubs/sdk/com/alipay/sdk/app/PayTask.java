// Stand-in for the Alipay payment SDK, which is not served: no payment can be made here, so
// pay() answers that the user cancelled (resultStatus 6001), never a success. Only test code,
// in this package, may set paid so that pay() answers a success (9000) instead.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** Set by tests alone; the app never sets it. */
    static volatile boolean paid = false;

    public PayTask(Activity activity) {
    }

    /**
     * Answers in the SDK's raw form resultStatus={..};memo={..};result={..}.
     */
    public String pay(String orderInfo) {
        if (paid) {
            return "resultStatus={9000};memo={};result={" + orderInfo + "}";
        }
        return "resultStatus={6001};memo={user cancelled};result={}";
    }
}
