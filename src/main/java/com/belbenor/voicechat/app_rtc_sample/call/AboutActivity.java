package com.belbenor.voicechat.app_rtc_sample.call;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belbenor.voicechat.R;

/** The app's about and privacy text, opened from the drawer. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
