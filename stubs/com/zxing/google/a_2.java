// Stand-in for the QR capture fork's barcode format (com.zxing.google, not served), under the
// name its caller uses: the format of a decoded code, as the served zxing core names it.
package com.zxing.google;

import com.google.zxing.BarcodeFormat;

public final class a_2 {

    private final BarcodeFormat format;

    public a_2(BarcodeFormat format) {
        this.format = format;
    }

    public BarcodeFormat getFormat() {
        return format;
    }

    @Override
    public String toString() {
        return format.name();
    }
}
