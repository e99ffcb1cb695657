package com.belbenor.voicechat.ads;

import android.content.Context;
import android.util.Log;

/** Plain stand-in for the analytics service behind the ads: a screen report is only logged. */
public class AnalyticSingaltonClass {

    private static AnalyticSingaltonClass instance;

    public static synchronized AnalyticSingaltonClass getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticSingaltonClass();
        }
        return instance;
    }

    public void sendScreenAnalytics(String screenName) {
        Log.d("Analytics", "screen " + screenName);
    }
}
