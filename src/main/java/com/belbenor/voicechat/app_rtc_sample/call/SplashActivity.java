/*
 * Shows the splash layout, sends one analytics screen event, then after a delay opens either the
 * call-wait screen or sign-up, depending on a saved flag. App events logging is activated in
 * onResume and deactivated in onPause. Both calls are skipped below API 11, whose constant is
 * HONEYCOMB.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsLogger;
import com.belbenor.voicechat.R;
import com.belbenor.voicechat.ads.AnalyticSingaltonClass;

public class SplashActivity extends AppCompatActivity {

    /**
     * Created on the main thread, so the routing runnable runs on the UI thread. onDestroy clears
     * it.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_splash);
        sendAnalyticsData();

        Log.e("Splash", "onCreate");
        startNextActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The app id comes from the fb_id string resource; the same id is passed on
            // deactivation.
            AppEventsLogger.activateApp(this, getResources().getString(R.string.fb_id));
        }
    }

    private void startNextActivity() {
        // after the splash delay, go to the call screen if signed up, else to sign-up; onDestroy
        // cancels it when the user leaves first
        // The delay is 5000 ms. EmailActivity.startCallActivity writes "signed_up" to the same
        // "sign_up_pref" file. It defaults to false, so a fresh install goes to EmailActivity.
        handler.postDelayed(() -> {
            SharedPreferences settings = getSharedPreferences("sign_up_pref", MODE_PRIVATE);
            boolean signed_up = settings.getBoolean("signed_up", false);
            if (signed_up) {
                Log.e("Splash", "signed_up true");
                Intent intent = new Intent(SplashActivity.this, VideoCallWaitActivity.class);
                startActivity(intent);
            } else {
                Log.e("Splash", "signed_up false");
                Intent intent = new Intent(SplashActivity.this, EmailActivity.class);
                startActivity(intent);
            }

            log("end resume");
            // finish keeps the splash off the back stack, so Back from the next screen does not
            // return here.
            finish();
        }, 5000);
    }

    public void log(String s) {
        Log.e("Splash", s);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            AppEventsLogger.deactivateApp(this, getResources().getString(R.string.fb_id));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void sendAnalyticsData() {

        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Splash Activity");
    }
}
