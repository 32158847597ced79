// Stand-in for iFlytek's speech SDK (not served): a piece of recognized speech, as the JSON text
// the recognizer sends.
package com.iflytek.cloud;

public class RecognizerResult {

    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
