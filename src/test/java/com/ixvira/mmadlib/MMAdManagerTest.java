/*
 * Robolectric tests of MMAdManager as Unity drives it: telling tablets from phones by screen size,
 * connecting Tapjoy, and showing an ad through a MoPub ad unit. Each test calls the static entry
 * points directly. It then checks either the last log line under the MMAdManager tag or the Unity
 * messages gathered by UnityTestBase. The tests map an ad unit to a custom event class and its
 * placementName through a system property named mopub.<unit id>.
 */
package com.ixvira.mmadlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import jp.fenrinia.makapiku.UnityTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

public class MMAdManagerTest extends UnityTestBase {
    /**
     * Returns the newest MMAdManager log message; with no such log the index is -1 and get throws
     * IndexOutOfBoundsException.
     */
    private static String lastAdManagerLog() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MMAdManager");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void anXlargeScreenIsATablet() {
        assertTrue(MMAdManager.isTablet());
    }

    @Test
    @Config(qualifiers = "large")
    public void aLargeScreenIsATablet() {
        assertTrue(MMAdManager.isTablet());
    }

    @Test
    @Config(qualifiers = "normal")
    public void aNormalScreenIsNot() {
        assertFalse(MMAdManager.isTablet());
    }

    @Test
    public void tapjoyConnectsOnlyWithAKey() {
        // With a non-empty Tapjoy key the connect is expected to log true, and tapjoyInit with an
        // empty key to log false; the text is matched exactly as logged.
        MMAdManager.initWithMopubKeyAndTapJoyKey("unit-m", "sdk-key");
        assertEquals("tapjoy.conenct->result:true", lastAdManagerLog());
        MMAdManager.tapjoyInit("");
        assertEquals("tapjoy.conenct->result:false", lastAdManagerLog());
    }

    @Test
    public void showsTheTapjoyPlacementThroughMopub() {
        System.setProperty("mopub.unit-m", "com.ixvira.mmadlib.TapjoyMopubEvents placementName=level_end");
        MMAdManager.initWithMopubKeyAndTapJoyKey("unit-m", "sdk-key");
        MMAdManager.show("AdObj");
        // The ad is shown through posted work, so the main looper must be idled before the appear
        // message is there.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AdObj.onMMAdDidAppear(ad did appear.)"), unityMessages());
        // Dismissing the ad's dialog is expected to add the success message as the second Unity
        // message.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("AdObj.onMMAdSucceed(ad did dismissed.)", unityMessages().get(1));
    }

    @Test
    public void anEmptyPlacementOrAnUnknownAdUnitHasNoFill() {
        // An empty placementName and an ad unit with no property both fail with NO_FILL, and both
        // failures are checked without idling the main looper.
        System.setProperty("mopub.unit-e", "com.ixvira.mmadlib.TapjoyMopubEvents placementName=");
        MMAdManager.mopubInit("unit-e");
        MMAdManager.show("AdObj");
        MMAdManager.mopubInit("unit-unknown");
        MMAdManager.show("AdObj");
        assertEquals(Arrays.asList("AdObj.onMMAdFailed(ErrorCode:NO_FILL)", "AdObj.onMMAdFailed(ErrorCode:NO_FILL)"), unityMessages());
    }
}
