// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// their common
// base. A page more than one page away from the middle is left plain; the others get the effect.
package com.youth.banner.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class ABaseTransformer implements ViewPager.PageTransformer {

    @Override
    public final void transformPage(View page, float position) {
        page.setTranslationX(0f);
        page.setAlpha(1f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setRotation(0f);
        page.setRotationX(0f);
        page.setRotationY(0f);
        page.setPivotX(page.getWidth() / 2f);
        page.setPivotY(page.getHeight() / 2f);
        if (position >= -1f && position <= 1f) {
            onTransform(page, position);
        }
    }

    /**
     * @param position the page's place: 0 in the middle, -1 one page to the left, 1 one page to
     *                 the right
     */
    protected abstract void onTransform(View page, float position);
}
