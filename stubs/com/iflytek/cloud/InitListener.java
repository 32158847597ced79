// Stand-in for iFlytek's speech SDK (not served): told how setting up a recognizer went.
package com.iflytek.cloud;

public interface InitListener {

    void onInit(int code);
}
