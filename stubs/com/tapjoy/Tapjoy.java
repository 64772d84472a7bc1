// Stand-in for the Tapjoy SDK's entry point. No Tapjoy server is asked: a connect succeeds for
// any non-empty SDK key.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {
    public static boolean connect(Context context, String sdkKey, Hashtable<String, ?> flags, TJConnectListener listener) {
        if (sdkKey == null || sdkKey.isEmpty()) {
            listener.onConnectFailure();
            return false;
        }
        listener.onConnectSuccess();
        return true;
    }
}
