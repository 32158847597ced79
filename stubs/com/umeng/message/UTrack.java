// Stand-in for Umeng's push SDK (see PushAgent): the callback type of the alias calls.
package com.umeng.message;

public class UTrack {

    public interface ICallBack {
        void onMessage(boolean isSuccess, String message);
    }
}
