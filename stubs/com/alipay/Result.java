// Stand-in for the app's Alipay result reader (a wrapper of Alipay's pay SDK, not served): the
// status code of a result text and the words for it.
package com.alipay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Result {

    static final String STATUS_PAID = "9000";
    static final String STATUS_CANCELLED = "6001";
    private static final Pattern STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");

    private final String resultStatus;

    public Result(String rawResult) {
        Matcher matcher = STATUS.matcher(rawResult == null ? "" : rawResult);
        resultStatus = matcher.find() ? matcher.group(1) : null;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    /** The words for the status: null for a status it does not know. */
    public String getResultByStatus() {
        if (STATUS_PAID.equals(resultStatus)) {
            return "支付成功";
        }
        if (STATUS_CANCELLED.equals(resultStatus)) {
            return "支付已取消";
        }
        return null;
    }
}
