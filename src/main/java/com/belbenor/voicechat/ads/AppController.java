package com.belbenor.voicechat.ads;

import android.app.Application;

import com.google.firebase.FirebaseApp;

/** The application. Screens share the drawer's interstitial counter through it. */
public class AppController extends Application {

    /** Drawer picks since the last interstitial; every second pick shows one. */
    public static int navAdPosition = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase instance id and messaging need the default app, made from the string resources.
        FirebaseApp.initializeApp(this);
    }
}
