// Stand-in for the QR capture fork's viewfinder (com.zxing.google, not served), under the names
// its caller uses: a square frame over the camera preview that shows where to aim.
package com.zxing.google.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public final class ViewfinderView extends View {

    private final Paint frame = new Paint();
    private boolean shown = true;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(4f * getResources().getDisplayMetrics().density);
    }

    /** Draws the frame afresh. */
    public void a() {
        shown = true;
        invalidate();
    }

    /** Stops drawing the frame, as the screen goes. */
    public void b() {
        shown = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!shown) {
            return;
        }
        float side = Math.min(getWidth(), getHeight()) * 0.6f;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        canvas.drawRect(left, top, left + side, top + side, frame);
    }
}
