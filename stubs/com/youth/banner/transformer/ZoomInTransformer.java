// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages grow from the middle as they come and shrink into it as they go.
package com.youth.banner.transformer;

import android.view.View;

public class ZoomInTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setScaleX(1f - Math.abs(position));
        page.setScaleY(1f - Math.abs(position));
    }
}
