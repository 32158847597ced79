// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages swing about a point below them.
package com.youth.banner.transformer;

import android.view.View;

public class RotateDownTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setPivotY(page.getHeight());
        page.setRotation(15f * position);
    }
}
