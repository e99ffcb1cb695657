package com.belbenor.voicechat.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/** A screen's banner: loaded when made, then resumed, paused and destroyed with the screen. */
public class GoogleAds {

    private final AdView adView;

    public GoogleAds(Activity activity, AdView adView) {
        this.adView = adView;
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void startAdsCall() {
        adView.resume();
    }

    public void stopAdsCall() {
        adView.pause();
    }

    public void destroyAds() {
        adView.destroy();
    }
}
