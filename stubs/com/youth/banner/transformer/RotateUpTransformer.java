// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages swing about a point above them.
package com.youth.banner.transformer;

import android.view.View;

public class RotateUpTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setPivotY(0f);
        page.setRotation(-15f * position);
    }
}
