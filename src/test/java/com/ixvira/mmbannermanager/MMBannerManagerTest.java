/*
 * Robolectric tests of MMBannerManager covering banner placement and replacement, load failure,
 * size scaling by screen density, test-device setup, and the interstitial's messages to Unity.
 * Banners are found as direct AdView children of the activity's content view. Results are checked
 * through UnityTestBase's Unity messages and through ShadowLog. Calls Unity makes from its own
 * thread go through onUnityThread, which also idles the main looper so that the work they post has
 * run before the checks.
 */
package com.ixvira.mmbannermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import jp.fenrinia.makapiku.UnityTestBase;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MMBannerManagerTest extends UnityTestBase {
    /**
     * Only direct children are looked at, so a banner wrapped in another view would not be
     * counted.
     */
    private List<AdView> banners() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        List<AdView> banners = new ArrayList<AdView>();
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AdView) banners.add((AdView) content.getChildAt(i));
        }
        return banners;
    }

    /** Calls in as Unity does, from its own thread. */
    private static void onUnityThread(Runnable call) throws InterruptedException {
        Thread unity = new Thread(call);
        unity.start();
        unity.join();
        // Idles after join, so the posted work runs only once the call on the Unity thread has
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String adsLog() {
        // Takes the first Ads log entry; the test clears the log before its second call so that
        // this reads that call's entry.
        return ShadowLog.getLogsForTag("Ads").get(0).msg;
    }

    @Test
    public void showsOneBannerAtItsMarginsAndRemovesIt() throws InterruptedException {
        // The margins come from the fourth and fifth arguments: left 10 and top 20.
        onUnityThread(() -> MMBannerManager.showAdViewWithUnitId(320, 50, "unit-a", 10, 20, "AdObj"));
        AdView first = banners().get(0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) first.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(Arrays.asList("AdObj.onAdLoaded()"), unityMessages());

        // A second show, this time from the test thread, is expected to replace the first banner
        // rather than add one: one AdView, and not the old one.
        MMBannerManager.showAdViewWithUnitId(320, 50, "unit-a", 0, 0, "AdObj");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, banners().size());
        assertFalse(banners().contains(first));

        MMBannerManager.removeAdView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(banners().isEmpty());
    }

    @Test
    public void anEmptyUnitIdFailsAsAnInvalidRequest() {
        // An empty unit id is expected to fail with code 1, which the test name calls an invalid
        // request.
        MMBannerManager.showAdViewWithUnitId(320, 50, "", 0, 0, "AdObj");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("AdObj.onAdFailedToLoad(1)"), unityMessages());
    }

    @Test
    @Config(qualifiers = "xhdpi", fontScale = 1.5f)
    public void bannerSizeIsScaledToPixels() {
        // xhdpi has density 2.0, so 320x50 becomes 640,100; the font scale of 1.5 is expected not
        // to enter into it.
        assertEquals("640,100", MMBannerManager.getActualBannerSize(320, 50));
    }

    @Test
    @Config(qualifiers = "mdpi")
    public void bannerSizeAtMdpiIsUnscaled() {
        // At mdpi the density is 1.0, so the size comes back as given.
        assertEquals("320,50", MMBannerManager.getActualBannerSize(320, 50));
    }

    @Test
    public void testModeAddsTheHashedAndroidIdAsTestDevice() {
        // Sets a fixed ANDROID_ID; in test mode the request log is expected to list the hashed
        // value below, not the raw id.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d7e4b8a60");
        MMBannerManager.setTesteMode(true);
        assertTrue(MMBannerManager.isTestMode());
        MMBannerManager.showAdViewWithUnitId(320, 50, "unit-a", 0, 0, "AdObj");
        assertTrue(adsLog().endsWith("testDevices=[480FBCABBA3181D8F9A5C7330F9E44B3]"));

        ShadowLog.clear();
        // With test mode off, the test device list is expected to be empty.
        MMBannerManager.setTesteMode(false);
        MMBannerManager.showAdViewWithUnitId(320, 50, "unit-a", 0, 0, "AdObj");
        assertTrue(adsLog().endsWith("testDevices=[]"));
    }

    @Test
    public void interstitialShowsWhenLoadedAndShowsAgain() throws InterruptedException {
        MMBannerManager.showInterstitialWithUnitId("unit-b", "AdObj");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Loading an interstitial is expected to show it at once, with onAdOpened reported before
        // onAdLoaded.
        assertEquals(Arrays.asList("AdObj.onAdOpened()", "AdObj.onAdLoaded()"), unityMessages());

        ShadowLog.clear();
        ad.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing is reported in two steps: onAdClosing, then onAdClosed.
        assertEquals(Arrays.asList("AdObj.onAdClosing()", "AdObj.onAdClosed()"), unityMessages());

        ShadowLog.clear();
        // Showing again reuses the loaded ad: only onAdOpened follows, with no new load message.
        onUnityThread(() -> MMBannerManager.showInterstitiallAd());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Arrays.asList("AdObj.onAdOpened()"), unityMessages());
    }
}
