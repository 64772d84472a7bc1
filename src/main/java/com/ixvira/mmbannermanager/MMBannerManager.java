/*
 * A singleton, reached from Unity through static methods, that places an AdMob banner at pixel
 * offsets over the activity's content and loads AdMob interstitials. Listener events are forwarded
 * to a named Unity object by UnitySendMessage. The current banner lives in mAdView. Each show, and
 * each removeAdView with null, goes through setAdView, which on the UI thread detaches and
 * destroys the old banner before storing the new one. Every ad request comes from createRequest,
 * which in test-device mode registers this device's hashed ANDROID_ID as a test device.
 * Interstitials are shown as soon as they load.
 */
package com.ixvira.mmbannermanager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MMBannerManager {
    /**
     * Created eagerly when the class loads. Its fields (test mode, banner, interstitial) are
     * shared by every static entry point.
     */
    private static MMBannerManager ourInstance = new MMBannerManager();

    public static MMBannerManager getInstance() {
        return ourInstance;
    }

    public boolean isTestDeviceMode() {
        return testDeviceMode;
    }

    public void setTestDeviceMode(boolean testDeviceMode) {
        this.testDeviceMode = testDeviceMode;
    }

    private MMBannerManager() {
    }

    /**
     * Off by default, and read only by createRequest, so it affects requests made after it
     * changes.
     */
    private boolean testDeviceMode = false;
    public static void setTesteMode(boolean mode){
        MMBannerManager.getInstance().setTestDeviceMode(mode);
    }

    public static boolean isTestMode(){
        return MMBannerManager.getInstance().isTestDeviceMode();
    }


    /**
     * Passing null makes setAdView remove and destroy the current banner and leave mAdView null.
     */
    public static void removeAdView(){
        MMBannerManager.getInstance().setAdView(null, UnityPlayer.currentActivity);
    }

    public static void removeAdView(Activity activity){
        MMBannerManager.getInstance().setAdView(null, activity);
    }

    public static void showAdViewWithUnitId(int adWidth, int adHeight, String publisherId, int xposition, int yposition, final String callbackObjectName) {
        // AdSize takes its width and height in density-independent units, not pixels.
        // getActualBannerSize gives the pixel size.
        showAdViewWithUnitId(new AdSize(adWidth, adHeight), publisherId, xposition, yposition, callbackObjectName);
    }

    public static void showAdViewWithUnitId(AdSize adSize, String publisherId, int xposition, int yposition, final String callbackObjectName){
        // Each AdMob event goes to the Unity method of the same name. A close sends onAdClosing
        // and then onAdClosed. A load failure sends the error code as a decimal string, for
        // example "3".
        MMBannerManager.getInstance().showAdViewWithUnitId(UnityPlayer.currentActivity, adSize, publisherId, xposition, yposition, new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdClosing", "");
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdClosed", "");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdFailedToLoad", String.valueOf(errorCode));
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdLeftApplication", "");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdLoaded", "");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdOpened", "");
            }
        });
    }


    /**
     * A fresh request is built for each load. In test mode, the MD5 form of this device's
     * ANDROID_ID is added as a test device.
     */
    private AdRequest createRequest(Activity activity)
    {
        if(testDeviceMode) {
            return new AdRequest.Builder()
            .addTestDevice(getDeviceID(activity))
            .build();
        }else{
            return new AdRequest.Builder().build();
        }
    }


    public void showAdViewWithUnitId(final Activity activity, AdSize adSize, String publisherId, int xposition, int yposition, AdListener adListener){

        final AdView adView = new AdView(activity);
        // setAdView's runnable is queued before the one below, and the UI thread runs them in
        // order. So the old banner is gone and mAdView points at this one before it is added.
        MMBannerManager.getInstance().setAdView(adView, activity);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setAdUnitId(publisherId);
        adView.setAdSize(adSize);

        adView.setAdListener(adListener);


        // The margins are pixels from the top-left of the content area. For example, x 0 and y 100
        // put the banner's top edge 100 px down. The view wraps its content, so its size comes
        // from the AdSize.
        final FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        adParams.leftMargin = xposition;
        adParams.topMargin = yposition;
        // Unity calls in on its own thread, so the banner is added on the UI thread, after the
        // old one is removed.
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                activity.addContentView(adView, adParams);

                AdRequest request = createRequest(activity);
                adView.loadAd(request);
            }
        });
    }


    public static String getActualBannerSize(int width, int height){
        AdSize size = new AdSize(width, height);
        AdSize asize = MMBannerManager.getInstance().getActualBannerSize(size, UnityPlayer.currentActivity);

        // Returned as "width,height"; for example, 320x50 at density 2.0 gives "640,100".
        return String.format("%d,%d", asize.getWidth(), asize.getHeight());
    }

    //バナーサイズを画面の density で拡大したサイズを返す
    public AdSize getActualBannerSize(AdSize size, Context context){
        // For example, 320x50 at density 2.0 gives 640x100. At 2.625 the height is 131.25,
        // which is truncated to 131. The font scale plays no part, as it doesn't in the banner.
        float density = context.getResources().getDisplayMetrics().density;
        return new AdSize((int)(size.getWidth() * density), (int)(size.getHeight()*density));
    }


    //表示中の AdView を外し、新しい AdView をセットする
    protected void setAdView(final AdView adView, Activity activity){
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                // Null on the first banner and after a removal, so there is nothing to detach.
                if(mAdView != null)
                {
                    ViewParent parentView = mAdView.getParent();
                    // instanceof is also false for null. A banner with no ViewGroup parent is
                    // destroyed without a removeView call.
                    if(parentView != null && parentView instanceof ViewGroup)
                    {
                        ViewGroup viewGroup = (ViewGroup)parentView;
                        viewGroup.removeView(mAdView);
                    }
                    // The old banner is destroyed too, releasing what it holds.
                    mAdView.destroy();
                }
                // Written only on the UI thread, so the reads above and this write don't
                // interleave with each other.
                mAdView = adView;
            }
        });
    }

    protected AdView mAdView;
    /**
     * Set by loadInterstitialWithUnitId and replaced on every call.
     */
    private InterstitialAd mInterstitialAd;


    /**
     * Forwards events the same way as the banner listener. The exception is onAdLoaded, which
     * first shows the interstitial and then sends onAdLoaded, making this a load-and-show call.
     */
    public static void showInterstitialWithUnitId(String publisherId, final String callbackObjectName){
        MMBannerManager.getInstance().loadInterstitialWithUnitId(UnityPlayer.currentActivity,
                publisherId, new AdListener(){
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdClosing", "");
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdClosed", "");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdFailedToLoad", String.valueOf(errorCode));
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdLeftApplication", "");
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Reads the singleton's field at load time, so if another load has replaced it in
                // the meantime, the newer interstitial is the one shown.
                MMBannerManager.getInstance().mInterstitialAd.show();
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdLoaded", "");
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                UnityPlayer.UnitySendMessage(callbackObjectName, "onAdOpened", "");
            }
        });
    }


    public void loadInterstitialWithUnitId(Activity activity, String publisherId, AdListener adListener){
        // A new InterstitialAd is made for each call. The listener and unit ID are set before the
        // load starts, so the load's events reach the listener.
        mInterstitialAd = new InterstitialAd(activity);
        mInterstitialAd.setAdListener(adListener);
        mInterstitialAd.setAdUnitId(publisherId);
        requestNewInterstitial(activity);
    }

    public static void showInterstitiallAd() {
        // Needs loadInterstitialWithUnitId to have run first, since mInterstitialAd is null until
        // then. Unity calls in on its own thread, so the ad is shown on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                MMBannerManager.getInstance().mInterstitialAd.show();
            }
        });
    }


    private void requestNewInterstitial(Activity activity) {
        mInterstitialAd.loadAd(createRequest(activity));
    }

    /**
     * Returns the MD5 of ANDROID_ID as upper-case hex. %032X pads with leading zeros, so a digest
     * that starts with zero bytes still gives 32 digits.
     */
    private String getDeviceID(Context context){
        String digestString;
        String aid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(aid.getBytes(), 0, aid.length());
            digestString = String.format("%032X", new BigInteger(1, digest.digest()) );
        } catch (NoSuchAlgorithmException e) {
            // Without MD5, the first 32 characters of ANDROID_ID are used instead.
            digestString = aid.substring(0, 32);
        }
        return digestString;
    }
}
