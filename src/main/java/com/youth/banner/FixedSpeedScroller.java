/*
 * Scroller that ignores any duration a caller passes to startScroll and uses its own duration
 * field instead.
 */
package com.youth.banner;

import android.content.Context;
import android.widget.Scroller;

/**
 * 定制速度的scroller
 * <p>
 * 可以设置图片滑动的速度
 */
public final class FixedSpeedScroller extends Scroller {

    /**
     * Milliseconds used by both startScroll overloads; package-private, so code in this package
     * can change it.
     */
    int duration = 800;//默认滑动速度

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy,
                            int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
