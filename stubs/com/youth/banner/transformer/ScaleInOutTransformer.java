// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages shrink toward their outer edge as they go and grow from it as they come.
package com.youth.banner.transformer;

import android.view.View;

public class ScaleInOutTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(position < 0 ? 0f : page.getWidth());
        page.setScaleX(1f - Math.abs(position));
        page.setScaleY(1f - Math.abs(position));
    }
}
