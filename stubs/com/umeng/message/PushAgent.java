// Stand-in for Umeng's push SDK. The served com.umeng.umsdk:push AAR does not load under
// Robolectric (its classes fail bytecode verification) and delivers through Umeng's servers and
// native libraries built for Android devices, so push is not rebuilt: this agent delivers nothing,
// keeps the aliases the app sets and answers each alias call at once.
package com.umeng.message;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class PushAgent {

    private static PushAgent instance;

    private final Set<String> aliases = new HashSet<>();

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
    }

    public void enable(IUmengCallback callback) {
    }

    public void disable(IUmengCallback callback) {
    }

    public synchronized void addAlias(String alias, String type, UTrack.ICallBack callback) {
        callback.onMessage(aliases.add(type + ":" + alias), alias);
    }

    public synchronized void deleteAlias(String alias, String type, UTrack.ICallBack callback) {
        callback.onMessage(aliases.remove(type + ":" + alias), alias);
    }
}
