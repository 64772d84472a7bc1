// Stand-in for the MoPub SDK's interstitial. MoPub's ad server, which tells the SDK which custom
// event serves an ad unit and with which server extras, can't be had: the system property
// "mopub.<adUnitId>" holds the custom event's class name and its extras as key=value words, e.g.
// "com.ixvira.mmadlib.TapjoyMopubEvents placementName=level_end".
package com.mopub.mobileads;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class MoPubInterstitial {
    private final Activity activity;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private CustomEventInterstitial customEvent;
    private boolean ready;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void load() {
        ready = false;
        String setting = System.getProperty("mopub." + adUnitId);
        if (setting == null) {
            listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            return;
        }
        String[] words = setting.trim().split("\\s+");
        Map<String, String> serverExtras = new HashMap<String, String>();
        for (int i = 1; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            serverExtras.put(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        try {
            customEvent = (CustomEventInterstitial) Class.forName(words[0]).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            listener.onInterstitialFailed(this, MoPubErrorCode.UNSPECIFIED);
            return;
        }
        final MoPubInterstitial interstitial = this;
        // This listener has no click callback, so onInterstitialClicked is never called here,
        // unlike MoPub, which passes clicks on. onInvalidate is never called either, as this class
        // has no destroy.
        customEvent.loadInterstitial(activity, new CustomEventInterstitial.CustomEventInterstitialListener() {
            @Override
            public void onInterstitialLoaded() {
                ready = true;
                listener.onInterstitialLoaded(interstitial);
            }

            @Override
            public void onInterstitialFailed(MoPubErrorCode errorCode) {
                ready = false;
                listener.onInterstitialFailed(interstitial, errorCode);
            }

            @Override
            public void onInterstitialShown() {
                listener.onInterstitialShown(interstitial);
            }

            @Override
            public void onInterstitialDismissed() {
                ready = false;
                listener.onInterstitialDismissed(interstitial);
            }
        }, new HashMap<String, Object>(), serverExtras);
    }

    public void show() {
        if (ready) {
            customEvent.showInterstitial();
        }
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
