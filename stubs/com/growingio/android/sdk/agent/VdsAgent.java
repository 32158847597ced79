// Stand-in for GrowingIO's analytics SDK (not served): the hooks its bytecode instrumentation calls
// beside the app's own code. Analytics is a service that is not rebuilt, so each hook records
// nothing and only does what the instrumented call itself would do.
package com.growingio.android.sdk.agent;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

public class VdsAgent {

    public static void onClick(Object listener, View view) {
    }

    public static void onNewIntent(Activity activity, Intent intent) {
    }

    public static void setWebChromeClient(WebView webView, WebChromeClient client) {
        webView.setWebChromeClient(client);
    }

    public static void showToast(Toast toast) {
        toast.show();
    }
}
