/*
 * A MoPub custom event that serves an interstitial from a Tapjoy placement. MoPub calls
 * loadInterstitial, which keeps MoPub's listener and requests content for the placement named in
 * the server extras. Tapjoy placement callbacks are then turned into listener calls for loaded,
 * failed, shown and dismissed. showInterstitial displays the fetched content. loadInterstitial
 * must run before any other method, since it sets both fields they use.
 */
package com.ixvira.mmadlib;

import android.content.Context;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;

import java.util.Map;

public class TapjoyMopubEvents extends CustomEventInterstitial implements TJPlacementListener {
    /**
     * Key in MoPub's server extras whose value is the Tapjoy placement name.
     */
    private static final String kTapJoyPlacementIDKey = "placementName";

    private CustomEventInterstitial.CustomEventInterstitialListener _mListener;
    private TJPlacement placement;

    /**
     * Each load replaces both the listener and the placement, so callbacks always go to the most
     * recent MoPub request.
     */
    protected void loadInterstitial(Context context, CustomEventInterstitialListener customEventInterstitialListener, Map<String, Object> localExtras, Map<String, String> serverExtras) {
        _mListener = customEventInterstitialListener;

        String placementName = serverExtras.get(kTapJoyPlacementIDKey);
        placement = new TJPlacement(context, placementName, this);
        
        placement.requestContent();
    }

    /**
     * Meant to be called after the listener reported a load.
     */
    protected void showInterstitial() {
        placement.showContent();
    }

    /**
     * Invalidation is reported to MoPub as an unspecified failure.
     */
    protected void onInvalidate() {
        _mListener.onInterstitialFailed(MoPubErrorCode.UNSPECIFIED);
    }


    @Override
    public void onRequestSuccess(TJPlacement tjPlacement) {
        // A successful request may still have no content, or content that isn't ready yet. Only
        // when both hold is it loaded; content that is still downloading waits for
        // onContentReady, and no content gives MoPub NO_FILL.
        if(tjPlacement.isContentAvailable() && tjPlacement.isContentReady()) {
            _mListener.onInterstitialLoaded();
        }else if(!tjPlacement.isContentAvailable()){
            _mListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
        }
    }

    @Override
    public void onRequestFailure(TJPlacement tjPlacement, TJError tjError) {
        // Every Tapjoy request error is mapped to NO_FILL, so MoPub can't tell it apart from an
        // empty fill.
        _mListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
    }

    @Override
    public void onContentReady(TJPlacement tjPlacement) {
        // Completes the case that onRequestSuccess deferred while content was still downloading.
        // It checks the stored placement, which is the one this listener was registered on.
        if(placement.isContentAvailable() && placement.isContentReady()) {
            _mListener.onInterstitialLoaded();
        }
    }

    @Override
    public void onContentShow(TJPlacement tjPlacement) {
        _mListener.onInterstitialShown();
    }

    @Override
    public void onContentDismiss(TJPlacement tjPlacement) {
        _mListener.onInterstitialDismissed();
    }

    /**
     * Purchase and reward requests are ignored, and nothing is passed to MoPub.
     */
    @Override
    public void onPurchaseRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s) {
        
    }

    @Override
    public void onRewardRequest(TJPlacement tjPlacement, TJActionRequest tjActionRequest, String s, int i) {
        
    }
}
