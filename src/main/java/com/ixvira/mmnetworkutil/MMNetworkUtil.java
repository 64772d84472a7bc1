/*
 * Classifies the device's active network connection for Unity callers through an activity's
 * ConnectivityManager. Each check queries the active NetworkInfo again, and the overloads without
 * arguments use UnityPlayer.currentActivity.
 */
package com.ixvira.mmnetworkutil;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.unity3d.player.UnityPlayer;

public class MMNetworkUtil {
    public static int status() { return status(UnityPlayer.currentActivity); }
    /**
     * WiFi is tested first, so a connected WiFi network gives 2, a connected mobile network gives
     * 1, and anything else, including no active network, gives 0.
     */
    public static int status(Activity context) { return isReachableViaWiFi(context) ? 2 : isReachableViaWWAN(context) ? 1 : 0; }
    public static boolean isReachable() { return isReachable(UnityPlayer.currentActivity); }
    public static boolean isReachable(Activity context) {
        NetworkInfo info = getInfo(context);
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as unreachable.
        return info != null ? info.isConnected() : false;
    }
    public static boolean isReachableViaWWAN() { return isReachableViaWWAN(UnityPlayer.currentActivity); }
    /**
     * The active network is fetched again for each check.
     */
    public static boolean isReachableViaWWAN(Activity context) { return isReachable(context) && (getInfo(context).getType()==ConnectivityManager.TYPE_MOBILE) ? getInfo(context).isConnected() : false; }
    public static boolean isReachableViaWiFi() { return isReachableViaWiFi(UnityPlayer.currentActivity); }
    /**
     * The ternary binds more loosely than &&, so both connection and type are checked before
     * isConnected is read again; otherwise the result is false.
     */
    public static boolean isReachableViaWiFi(Activity context) {return isReachable(context) && (getInfo(context).getType()==ConnectivityManager.TYPE_WIFI) ? getInfo(context).isConnected() : false; }

    private static NetworkInfo getInfo(Activity context) { return getManager(context).getActiveNetworkInfo(); }
    private static NetworkInfo getMobileInfo(Activity context) { return getManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE); }
    private static NetworkInfo getWifiInfo(Activity context) { return getManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI); }
    private static ConnectivityManager getManager(Activity context) { return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); }
}
