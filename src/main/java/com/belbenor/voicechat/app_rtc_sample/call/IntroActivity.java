/*
 * Shows a four-slide onboarding pager built with AppIntro and sends one analytics screen event.
 * Skip and Done both run checkLogin and then request an interstitial. When the FromEmail extra is
 * true, as EmailActivity.startCallActivity sets it, the intro is marked seen and
 * VideoCallWaitActivity opens. Otherwise the screen just closes.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.belbenor.voicechat.R;
import com.belbenor.voicechat.ads.AnalyticSingaltonClass;
import com.belbenor.voicechat.ads.AppController;
import com.belbenor.voicechat.ads.InterstitialAdSingleton;
import com.belbenor.voicechat.utils.PreferenceHandler;

public class IntroActivity extends AppIntro {

    AppController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws unless the application class is AppController.
        controller = (AppController) getApplicationContext();

        sendAnalyticsData();

        // AppIntro will automatically generate the dots indicator and buttons.
        addSlide(AppIntroFragment.newInstance("Welcome to Live Video Chat", "Best App to Make Friends Online.", R.drawable.icon, Color.parseColor("#6DCCF2")));
        // All slides use the same background colour; each pairs a title and description with one
        // drawable.
        addSlide(AppIntroFragment.newInstance("Call a Friend", "Click on Start Button to make call.", R.drawable.screen_1, Color.parseColor("#6DCCF2")));
        addSlide(AppIntroFragment.newInstance("Menu Buttons", "Share with your friends.", R.drawable.screen_2, Color.parseColor("#6DCCF2")));
        addSlide(AppIntroFragment.newInstance("Call Screen", "End Call, Camera switch or turn on off Mic.", R.drawable.screen_3, Color.parseColor("#6DCCF2")));


        // Hide the status bar, show the Skip/Done buttons.
        showStatusBar(false);
        showSkipButton(true);
        // Keeps the next/done control visible, so Done reaches onDonePressed.
        setProgressButtonEnabled(true);
    }

    private void sendAnalyticsData() {

        AnalyticSingaltonClass.getInstance(IntroActivity.this).sendScreenAnalytics("Intro activity");
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // checkLogin runs first, so the next screen is already started and finish called before
        // the interstitial is requested.
        checkLogin();
        showInterestitial();
    }

    /**
     * The extra defaults to false when absent. finish runs in both branches, so leaving the intro
     * never returns to it.
     */
    private void checkLogin() {
        boolean fromEmail = getIntent().getBooleanExtra("FromEmail", false);
        if (fromEmail) {
            new PreferenceHandler(IntroActivity.this).setIntro(true);
            Intent intent = new Intent(IntroActivity.this, VideoCallWaitActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        checkLogin();
        showInterestitial();
    }


    public void showInterestitial() {
        InterstitialAdSingleton.getInstance(IntroActivity.this).showInterstitial();
    }
}
