// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// the coming page waits in place under the going one, as in a stack.
package com.youth.banner.transformer;

import android.view.View;

public class StackTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        if (position > 0) {
            page.setTranslationX(-page.getWidth() * position);
        }
    }
}
