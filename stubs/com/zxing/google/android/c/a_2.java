// Stand-in for the QR capture fork (com.zxing.google, not served), under the names its caller
// uses: what the capture screen offers to the capture handler.
package com.zxing.google.android.c;

import android.content.Intent;
import android.os.Handler;

import com.zxing.google.android.view.ViewfinderView;
import com.zxing.google.l;

public interface a_2 {

    ViewfinderView c();

    /** Gets a decoded code. */
    void a(l result);

    /** Draws the viewfinder afresh. */
    void d();

    /** Sets the screen's result. */
    void a(Intent intent);

    /** Closes the screen. */
    void e();

    /** Starts another screen. */
    void b(Intent intent);

    /** The capture handler, to which decoded codes are sent. */
    Handler f();
}
