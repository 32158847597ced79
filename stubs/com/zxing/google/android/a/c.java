// Stand-in for the QR capture fork's camera manager (com.zxing.google, not served), under the
// names its caller uses. The camera is a device and is not rebuilt: opening it keeps the preview
// surface and sends no frames; frames come to the capture handler instead (see b.a_2).
package com.zxing.google.android.a;

import android.content.Context;
import android.view.SurfaceHolder;

public final class c {

    private static c manager;

    private SurfaceHolder preview;

    /** Sets up the one camera manager. */
    public static void a(Context context) {
        if (manager == null) {
            manager = new c();
        }
    }

    public static c a() {
        return manager;
    }

    /** Opens the camera onto the preview surface. */
    public void a(SurfaceHolder holder) {
        preview = holder;
    }

    /** Closes the camera. */
    public void b() {
        preview = null;
    }
}
