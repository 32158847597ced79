// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// pages fold up and open out like an accordion's bellows.
package com.youth.banner.transformer;

import android.view.View;

public class AccordionTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        page.setPivotX(position < 0 ? 0f : page.getWidth());
        page.setScaleX(position < 0 ? 1f + position : 1f - position);
    }
}
