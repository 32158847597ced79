// Stand-in for iFlytek's speech SDK (not served). Speech recognition is a cloud service that is
// not rebuilt: showing the recognizer reports to its listener that no recognizer can be had.
package com.iflytek.cloud.ui;

import android.content.Context;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;

public class RecognizerDialog {

    private RecognizerDialogListener listener;

    public RecognizerDialog(Context context, InitListener initListener) {
    }

    public void setParameter(String key, String value) {
    }

    public void setListener(RecognizerDialogListener recognizerListener) {
        listener = recognizerListener;
    }

    public void show() {
        if (listener != null) {
            listener.onError(new SpeechError("speech recognition is not available"));
        }
    }
}
