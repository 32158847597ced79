// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// the going page slides away; the coming one rises from below it.
package com.youth.banner.transformer;

import android.view.View;

public class DepthPageTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        if (position > 0) {
            page.setTranslationX(-page.getWidth() * position);
            page.setScaleX(0.75f + 0.25f * (1f - position));
            page.setScaleY(0.75f + 0.25f * (1f - position));
            page.setAlpha(1f - position);
        }
    }
}
