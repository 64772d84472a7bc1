/*
 * Checks MMNetworkUtil's status code and reachability flags for a Wi-Fi network, a mobile network
 * and no network, each set as the active network on Robolectric's ConnectivityManager shadow.
 */
package com.ixvira.mmnetworkutil;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.fenrinia.makapiku.UnityTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

public class MMNetworkUtilTest extends UnityTestBase {
    /** The device's active network, of the given type, or none for null. */
    private List<Object> statusOn(Integer type) {
        // A null type leaves no active network at all, rather than a disconnected one.
        NetworkInfo info = type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        // Gathers all four answers in one list so each case is one assertion: status, isReachable,
        // isReachableViaWWAN, isReachableViaWiFi.
        return Arrays.<Object>asList(MMNetworkUtil.status(), MMNetworkUtil.isReachable(), MMNetworkUtil.isReachableViaWWAN(),
                MMNetworkUtil.isReachableViaWiFi());
    }

    @Test
    public void statusTellsWifiMobileAndNone() {
        // Status 2 is Wi-Fi, 1 is mobile and 0 is none; WWAN is true only for mobile.
        assertEquals(Arrays.<Object>asList(2, true, false, true), statusOn(ConnectivityManager.TYPE_WIFI));
        assertEquals(Arrays.<Object>asList(1, true, true, false), statusOn(ConnectivityManager.TYPE_MOBILE));
        assertEquals(Arrays.<Object>asList(0, false, false, false), statusOn(null));
    }
}
