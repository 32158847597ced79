// Stand-in for the QR capture fork's inactivity timer (com.zxing.google, not served), under the
// names its caller uses: closes the capture screen after five minutes without a scan.
package com.zxing.google.android.b;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class f {

    private static final long INACTIVITY_DELAY_MILLIS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish;

    public f(final Activity activity) {
        finish = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        a();
    }

    /** A scan happened: the five minutes start again. */
    public void a() {
        handler.removeCallbacks(finish);
        handler.postDelayed(finish, INACTIVITY_DELAY_MILLIS);
    }

    /** Stops the timer. */
    public void b() {
        handler.removeCallbacks(finish);
    }
}
