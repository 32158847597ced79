// Stand-in for iFlytek's speech SDK (not served). Speech recognition is a cloud service that is
// not rebuilt; setting it up with the app's key does nothing.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static final SpeechUtility INSTANCE = new SpeechUtility();

    public static SpeechUtility createUtility(Context context, String params) {
        return INSTANCE;
    }
}
