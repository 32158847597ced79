// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages turn a little about their upright middle line, as a tablet tilted.
package com.youth.banner.transformer;

import android.view.View;

public class TabletTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setRotationY(-30f * position);
    }
}
