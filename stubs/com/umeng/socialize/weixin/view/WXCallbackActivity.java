// Stand-in for Umeng's share SDK (not served): the screen that WeChat returns share callbacks to.
// Sharing is a service that is not rebuilt, so there is no callback to handle: it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
