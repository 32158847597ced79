// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages turn as the inner faces of a cube.
package com.youth.banner.transformer;

import android.view.View;

public class CubeInTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(position > 0 ? 0f : page.getWidth());
        page.setRotationY(-90f * position);
    }
}
