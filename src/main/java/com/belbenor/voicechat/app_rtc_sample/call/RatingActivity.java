/*
 * Offers four rating options as tappable text views, highlighting only the most recently tapped
 * one. The first tap swaps Cancel for Submit; both buttons only close the screen. A banner ad
 * starts on resume, stops on pause and is destroyed with the activity, and one analytics screen
 * event is sent on creation.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.belbenor.voicechat.R;
import com.belbenor.voicechat.ads.AnalyticSingaltonClass;
import com.belbenor.voicechat.ads.GoogleAds;

public class RatingActivity extends AppCompatActivity implements View.OnClickListener {

    int[] views = {R.id.badRating, R.id.averageRating, R.id.niceRating, R.id.veryNiceRating};
    /**
     * Order is bad, average, nice, very nice; onClick and resetViews index into it by that order.
     */
    TextView[] textViews;
    private GoogleAds googleAds;
    Button cancelButton;
    Button submitButton;

    private final String TAG = "RATING_ACTIVITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        TextView t1 = findViewById(R.id.badRating);
        TextView t2 = findViewById(R.id.averageRating);
        TextView t3 = findViewById(R.id.niceRating);
        TextView t4 = findViewById(R.id.veryNiceRating);

        t1.setOnClickListener(this);
        t2.setOnClickListener(this);
        t3.setOnClickListener(this);
        t4.setOnClickListener(this);

        textViews = new TextView[]{t1, t2, t3, t4};

        // Creates googleAds in onCreate so it exists before onResume calls startAdsCall.
        initializeAds();
        sendAnalyticsData();
        cancelButton = findViewById(R.id.cancelButton);
        submitButton = findViewById(R.id.submitButton);
        // Both buttons only finish the activity; the selected option is not read.
        cancelButton.setOnClickListener(view -> finish());
        submitButton.setOnClickListener(view -> finish());

    }

    @Override
    public void onClick(View v) {
        // Clears every highlight first, so at most one option is active after each tap.
        resetViews();
        log("view id is " + v.getId());
        // After any option is tapped, Submit shows and Cancel hides for the rest of the screen's
        // life.
        submitButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
        // Each case gives the tapped view the active background and text colour. The default case
        // leaves only the reset applied.
        switch (v.getId()) {
            case R.id.badRating:
                textViews[0].setBackgroundResource(R.drawable.rate_option_background_active);
                textViews[0].setTextColor(Color.parseColor("#21c101"));
                return;
            case R.id.averageRating:
                textViews[1].setBackgroundResource(R.drawable.rate_option_background_active);
                textViews[1].setTextColor(Color.parseColor("#21c101"));
                return;
            case R.id.niceRating:
                textViews[2].setBackgroundResource(R.drawable.rate_option_background_active);
                textViews[2].setTextColor(Color.parseColor("#21c101"));
                return;
            case R.id.veryNiceRating:
                textViews[3].setBackgroundResource(R.drawable.rate_option_background_active);
                textViews[3].setTextColor(Color.parseColor("#21c101"));
                return;
            default:
                return;
        }
    }

    private void initializeAds() {
        AdView adView = findViewById(R.id.adView);
        googleAds = new GoogleAds(this, adView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        googleAds.stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        googleAds.destroyAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");

        googleAds.startAdsCall();
    }




    private void sendAnalyticsData() {

        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Rating activity");
    }

    private void log(String s) {
        Log.e("Rating", s);
    }

    /**
     * The bound of 4 matches the length of textViews. Adding an option means changing the array,
     * the listeners and this loop together.
     */
    public void resetViews() {


        for (int i = 0; i < 4; i++) {
            textViews[i].setBackgroundResource(R.drawable.rate_option_background);
            textViews[i].setTextColor(Color.parseColor("#0000ff"));
        }
    }
}
