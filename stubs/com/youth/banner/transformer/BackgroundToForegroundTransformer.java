// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// the coming page grows out of the background in the middle.
package com.youth.banner.transformer;

import android.view.View;

public class BackgroundToForegroundTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        if (position > 0) {
            page.setTranslationX(-page.getWidth() * position);
            page.setScaleX(1f - position / 2f);
            page.setScaleY(1f - position / 2f);
            page.setAlpha(1f - position);
        }
    }
}
