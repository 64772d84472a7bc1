/*
 * A static bridge that Unity calls to set up a MoPub interstitial and a Tapjoy connection, and to
 * show the interstitial. Events come back to Unity by message. mopubInit must run before show,
 * because it creates the shared mInterstitial and attaches the listener that later handles every
 * load result. show stores the Unity object name and starts a load. The listener displays the ad
 * as soon as it loads ready, then reports failure, appearance and dismissal to that object.
 * Overloads without an Activity use UnityPlayer.currentActivity. The Tapjoy connection outcome is
 * only logged.
 */
package com.ixvira.mmadlib;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;

public class MMAdManager {
    private static String __tag = "MMAdManager";

    private static String _mopubUnitID;
    private static String _tapjoySDKKey;

    /**
     * Starts empty, and while it stays empty the listener logs each event instead of messaging
     * Unity. Until show sets a name, events only reach the log.
     */
    private static String _callbackObjectName = "";

    /**
     * These are method names on the Unity object. The failed name covers both load errors and an
     * ad that loaded but wasn't ready. The succeed name is sent when the ad is dismissed, not when
     * it loads.
     */
    private static final String MMADMANAGER_FAILED_CALLBACK = "onMMAdFailed";
    private static final String MMADMANAGER_COMP_CALLBACK = "onMMAdSucceed";
    private static final String MMADMANAGER_DIDAPPEAR_CALLBACK = "onMMAdDidAppear";

    public static boolean isTablet() {
        return isTablet(UnityPlayer.currentActivity);
    }

    public static boolean isTablet(Context context) {
        // Either the xlarge or the large size class counts as a tablet. Smaller layouts return
        // false.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static void initWithMopubKeyAndTapJoyKey(String mopubUnitID, String tapjoySDKKey) {
        initWithMopubKeyAndTapJoyKey(mopubUnitID, tapjoySDKKey, UnityPlayer.currentActivity);
    }

    /**
     * Sets up both networks on the same activity. Neither step reads the other's result.
     */
    public static void initWithMopubKeyAndTapJoyKey(String mopubUnitID, String tapjoySDKKey, Activity activity){
        mopubInit(mopubUnitID, activity);
        tapjoyInit(tapjoySDKKey, activity);
    }

    public static void mopubInit(String mopubUnitID) {
        mopubInit(mopubUnitID, UnityPlayer.currentActivity);
    }

    public static void mopubInit(String mopubUnitID, Activity activity)
    {
        _mopubUnitID = mopubUnitID;

        // Each call replaces the shared interstitial, and a listener attached to an earlier one
        // keeps calling show on this field. The listener reads _callbackObjectName when an event
        // fires, so a name set by a later show applies.
        mInterstitial = new MoPubInterstitial(activity, _mopubUnitID);
        mInterstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener(){

            // The check reads the static field, and every call below passes that same field, so
            // the check and the target always agree.
            private void UnitySendMessage(String callbackObjectName, String methodName, String message) {
                if (!MMAdManager._callbackObjectName.isEmpty())
                {
                    UnityPlayer.UnitySendMessage(callbackObjectName, methodName, message);
                } else {
                    Log.v(MMAdManager.__tag, callbackObjectName + ":" + methodName + ":" + message);
                }
            }


            @Override
            public void onInterstitialLoaded(MoPubInterstitial interstitial) {
                // A finished load leads straight to display, which makes show a load-then-display
                // call. A not-ready ad is reported as a failure, together with the interstitial's
                // string form.
                if(interstitial.isReady()) {
                    mInterstitial.show();
                }else{
                    UnitySendMessage(_callbackObjectName, MMADMANAGER_FAILED_CALLBACK, "isn't ready:"+interstitial.toString());
                }
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
                UnitySendMessage(_callbackObjectName, MMADMANAGER_FAILED_CALLBACK, "ErrorCode:"+errorCode.toString());
            }

            @Override
            public void onInterstitialShown(MoPubInterstitial interstitial) {
                UnitySendMessage(_callbackObjectName, MMADMANAGER_DIDAPPEAR_CALLBACK, "ad did appear.");
            }

            // Clicks aren't forwarded to Unity.
            @Override
            public void onInterstitialClicked(MoPubInterstitial interstitial) {

            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial interstitial) {
                UnitySendMessage(_callbackObjectName, MMADMANAGER_COMP_CALLBACK, "ad did dismissed.");
            }
        });
    }

    public static void tapjoyInit(String tapjoySDKKey) {
        tapjoyInit(tapjoySDKKey, UnityPlayer.currentActivity);
    }

    public static void tapjoyInit(String tapjoySDKKey, Activity activity)
    {
        _tapjoySDKKey = tapjoySDKKey;

        Hashtable<String, String> flags = new Hashtable<String, String>();
        // Turns on the Tapjoy SDK's own logging.
        flags.put("TJC_OPTION_ENABLE_LOGGING", "true");

        boolean result = Tapjoy.connect(activity, _tapjoySDKKey, flags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Log.v(__tag, "tapjoy:onConnectSuccess");
            }

            @Override
            public void onConnectFailure() {
                Log.v(__tag, "tapjoy:onConnectFailure");
            }
        });

        // The return value and both listener outcomes are written only to the log. Unity is told
        // nothing about the Tapjoy connection.
        Log.v(__tag, "tapjoy.conenct->result:" + String.valueOf(result));
    }

    public static void show(String callbackObjectName) {
        show(callbackObjectName, UnityPlayer.currentActivity);
    }

    public static void show(String callbackObjectName, Activity activity) {
        _callbackObjectName = callbackObjectName;
        // Needs mopubInit first, since mInterstitial is null until then. The ad isn't displayed
        // here; display happens in onInterstitialLoaded.
        mInterstitial.load();
    }


    /**
     * Shared by mopubInit, show and the listener; one interstitial at a time.
     */
    private static MoPubInterstitial mInterstitial;
}
