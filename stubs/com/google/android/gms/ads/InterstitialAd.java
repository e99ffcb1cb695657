package com.google.android.gms.ads;

import android.content.Context;

/** Plain stand-in for AdMob's interstitial (an ad service): no ad ever loads here. */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
