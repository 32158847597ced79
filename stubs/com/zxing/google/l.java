// Stand-in for the QR capture fork's decode result (com.zxing.google, not served), under the names
// its caller uses: the decoded text a() and its format b().
package com.zxing.google;

public final class l {

    private final String text;
    private final a_2 format;

    public l(String text, a_2 format) {
        this.text = text;
        this.format = format;
    }

    public String a() {
        return text;
    }

    public a_2 b() {
        return format;
    }
}
