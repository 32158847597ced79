// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages grow and fade as they go, and come in large, shrinking to their size.
package com.youth.banner.transformer;

import android.view.View;

public class ZoomOutTranformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setScaleX(1f + Math.abs(position));
        page.setScaleY(1f + Math.abs(position));
        page.setAlpha(1f - Math.abs(position));
    }
}
