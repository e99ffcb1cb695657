package com.google.android.gms.ads;

/** Plain stand-in for AdMob's ad request (an ad service). */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
