package com.facebook.appevents;

import android.content.Context;

/** Plain stand-in for Facebook's app events logger (analytics for ads): it reports nothing. */
public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }

    public static void deactivateApp(Context context, String applicationId) {
    }
}
