// Stand-in for Umeng's analytics SDK. The served com.umeng.umsdk artifacts (analytics 8.0.0,
// common 9.8.9) do not load under Robolectric (their classes fail bytecode verification), and
// analytics is a service that is not rebuilt: the calls the app makes record nothing.
package com.umeng.analytics;

import android.content.Context;

import java.util.Map;

public class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void onPageStart(String page) {
    }

    public static void onPageEnd(String page) {
    }

    public static void onEvent(Context context, String eventId) {
    }

    public static void onEvent(Context context, String eventId, String label) {
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
    }
}
