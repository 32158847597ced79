// Stand-in for the banner library's page effects (com.youth.banner 1.x, not served):
// the plain slide.
package com.youth.banner.transformer;

import android.view.View;

public class DefaultTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View page, float position) {
        // the page slides with the pager, unchanged
    }
}
