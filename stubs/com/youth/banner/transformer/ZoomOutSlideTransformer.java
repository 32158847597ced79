// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages shrink a little and dim as they slide.
package com.youth.banner.transformer;

import android.view.View;

public class ZoomOutSlideTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        float scale = Math.max(0.85f, 1f - Math.abs(position));
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(0.5f + 0.5f * (scale - 0.85f) / 0.15f);
    }
}
