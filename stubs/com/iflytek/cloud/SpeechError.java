// Stand-in for iFlytek's speech SDK (not served): why recognition failed.
package com.iflytek.cloud;

public class SpeechError extends Exception {

    public SpeechError(String description) {
        super(description);
    }
}
