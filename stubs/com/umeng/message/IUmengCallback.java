// Stand-in for Umeng's push SDK (see PushAgent): the callback type of enable and disable, which
// the app always passes as null.
package com.umeng.message;

public interface IUmengCallback {
}
