// Stand-in for the app's Alipay helper (a wrapper of Alipay's pay SDK, not served). Billing is not
// rebuilt: a payment answers unpaid, with the result a cancelled payment gives, unless a test's own
// call to setPaid(true) makes it answer paid. The result reaches the caller's handler as the SDK's
// does, as message 1 with the result text, which com.alipay.Result reads.
package com.alipay;

import android.app.Activity;
import android.os.Handler;

public final class PayHelper {

    private static boolean paid;

    private PayHelper() {
    }

    /** For tests only: whether the next payments answer paid. */
    public static void setPaid(boolean answerPaid) {
        paid = answerPaid;
    }

    public static void pay(Activity activity, String payInfo, Handler handler) {
        String status = paid ? Result.STATUS_PAID : Result.STATUS_CANCELLED;
        handler.obtainMessage(1, "resultStatus={" + status + "};memo={};result={}").sendToTarget();
    }
}
