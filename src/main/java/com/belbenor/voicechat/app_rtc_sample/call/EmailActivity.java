/*
 * Signs a user up with email, name and gender, stores the details in Firebase under a per-install
 * id, then opens IntroActivity. On first launch onCreate makes a random UUID and saves it through
 * PreferenceHandler; later launches reuse it as the database key. A valid tap writes a Credential
 * to waitingusers/credentials/<id> and shrinks the button into a spinner. After the first database
 * callback, startCallActivity runs 10 s later unless a second tap reverses the animation and
 * cancels it. Each creation also schedules a recurring notification job, and banner ads follow the
 * lifecycle while isSourceValid is true.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.google.android.gms.ads.AdView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.belbenor.voicechat.R;
import com.belbenor.voicechat.ads.AnalyticSingaltonClass;
import com.belbenor.voicechat.ads.AppController;
import com.belbenor.voicechat.ads.GoogleAds;
import com.belbenor.voicechat.ads.InterstitialAdSingleton;
import com.belbenor.voicechat.models.Credential;
import com.belbenor.voicechat.pushNotificationFCM.NotificationJobService;
import com.belbenor.voicechat.utils.Connection;
import com.belbenor.voicechat.utils.PreferenceHandler;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EmailActivity extends Activity {

    private Button signInButton;
    private EditText emailTextField;
    private EditText nameTextField;
    /**
     * True while the button is shrunk and a launch may be pending. Each animator flips it, and
     * signInClicked uses it to pick which animation runs.
     */
    private boolean buttonClicked = false;
    /**
     * Holds 0 until the runnable posted in onResume reads the measured width after layout.
     */
    private int buttonDefaultWidth;
    private final String TAG = "EmailActivity";
    /**
     * Stays empty until a radio button is tapped. buttonClickEnable refuses to sign in while it is
     * empty.
     */
    private String gender = "";
    private ProgressBar progressBar;
    boolean initial = true;
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * rootRef is set by setUpFirebase on each valid tap. currentRef is its child keyed by perm_uid
     * and carries the one-shot listener.
     */
    DatabaseReference rootRef, currentRef;
    /**
     * Per-install id reused across launches; it is the key of this user's credential node.
     */
    private String perm_uid;
    AppController controller;
    private GoogleAds googleAds;
    /**
     * Gates the ad calls in onPause, onDestroy and onResume and the sign-in path. googleAds exists
     * only after initializeAds has run.
     */
    private boolean isSourceValid = true;
    /**
     * Carries only the delayed startCallActivity, so buttonClickDisable can clear it wholesale.
     */
    private final Handler launchHandler = new Handler();

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        setContentView(R.layout.activity_email);
        PreferenceHandler handler = new PreferenceHandler(EmailActivity.this);
        // A stored value of "default" (in any case) is replaced by a new random UUID, which is
        // saved. Any other value is reused, so the database key stays the same between launches.
        if(handler.getUID().equalsIgnoreCase("default")) {
            perm_uid = getUid();
            handler.setUID(perm_uid);
        } else {
            perm_uid = handler.getUID();
        }
        // Must run before anything else reads the views or the controller.
        init();
        // Runs in onCreate so googleAds is created before onResume calls startAdsCall.
        checkAppSource();
        // Runs on every creation. createJob sets replace-current under one tag, so the job is
        // replaced rather than added again.
        initScheduler();
    }

    /**
     * Looks up this app's own package info. On success it sets the flag, builds the banner wrapper
     * and sends screen analytics. On NameNotFoundException it only prints the trace and leaves
     * isSourceValid as it was.
     */
    private void checkAppSource() {
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getApplicationInfo(getPackageName(), 0);
            Log.e(TAG, "App installed from app store");
            isSourceValid = true;
            initializeAds();
            sendAnalyticsData();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs an analytics screen event, then offers to open the store listing. Cancel only dismisses
     * the dialog.
     */
    private void showInvalidSourceDialog() {
        AnalyticSingaltonClass.getInstance(EmailActivity.this).sendScreenAnalytics("Comes Out of Google Play");

        new AlertDialog.Builder(this)
                .setTitle("Invalid App Source")
                .setMessage("Please note that you have downloaded this app from an invalid source, please uninstall this version and reinstall it from Google Play Store.\nHave fun!")
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tries the market: scheme first. If no app handles it, the
                        // ActivityNotFoundException falls back to the web URL for the same package
                        // id.
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+getPackageName())));
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void sendAnalyticsData() {
        AnalyticSingaltonClass.getInstance(EmailActivity.this).sendScreenAnalytics("Email Activity");

    }

    private void initializeAds() {
        AdView adView = findViewById(R.id.adView);
        googleAds = new GoogleAds(this, adView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        if(isSourceValid) googleAds.stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
        if (isSourceValid) googleAds.destroyAds();
    }

    /**
     * The cast throws ClassCastException unless the application class is AppController. The view
     * ids must exist in activity_email.
     */
    public void init() {
        controller = (AppController) getApplicationContext();
        signInButton = findViewById(R.id.sign_in_button);
        emailTextField = findViewById(R.id.email_field);
        nameTextField = findViewById(R.id.name_field);
        progressBar = findViewById(R.id.progress_bar);
    }

    /**
     * mustSchedule throws if the driver cannot schedule the job, unlike schedule, which returns a
     * result code.
     */
    private void initScheduler() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        Job job = createJob(dispatcher);
        dispatcher.mustSchedule(job);
    }

    private void setUpFirebase() {
        rootRef = FirebaseDatabase.getInstance().getReference("waitingusers/credentials");
    }

     @Override
     protected void onResume() {

         super.onResume();
         if (isSourceValid) {
             googleAds.startAdsCall();

             // post defers the read until after layout, so the measured width is non-zero. It is
             // re-read on each resume.
             signInButton.post(() -> buttonDefaultWidth = signInButton.getMeasuredWidth());

             Drawable drawable = progressBar.getIndeterminateDrawable();
             if (drawable != null) {
                 // mutate gives this bar its own drawable state, so the white tint does not spread
                 // to other views sharing the same resource.
                 Drawable newDrawable = drawable.mutate();
                 DrawableCompat.setTint(newDrawable, Color.WHITE);
                 progressBar.setIndeterminateDrawable(newDrawable);
             }
         }
     }

    /**
     * Tap handler for the sign-in button. The first tap runs the shrink path and the next tap runs
     * the grow path.
     */
    public void signInClicked(View view) {

        Button button = (Button)view;
        if(!buttonClicked) {
            Log.e(TAG,"default size to small");
            buttonClickEnable(button);
        } else {
            Log.e(TAG,"small to default size");
            buttonClickDisable(button);
        }
    }
    /**
     * Checks in order: email format, non-empty name and gender, then isSourceValid, then
     * connectivity. Each failure shows a toast or the dialog and leaves buttonClicked unchanged,
     * so the next tap validates again.
     */
    private void buttonClickEnable(final Button button) {
        String email = emailTextField.getText().toString();
        String name = nameTextField.getText().toString();
        if(isEmailValid(email) && !(name.equals("")) && !(gender.equals(""))) {
            if (isSourceValid) {
                if (Connection.isConnected(this)) {
                    setUpFirebase();
                    // Integer division: a 400 px button shrinks to 100 px over 300 ms, and a 401
                    // px one to 100 px.
                    int newWidth = buttonDefaultWidth / 4;
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(buttonDefaultWidth, newWidth);
                    currentRef = rootRef.child(perm_uid);
                    Credential credential = new Credential(email, name, gender);
                    // Replaces any earlier credential stored under this id with the current email,
                    // name and gender.
                    currentRef.setValue(credential);
                    // The listener fires with the current value once it is attached, and removes
                    // itself then, so later changes do nothing. That call schedules
                    // startCallActivity 10000 ms later.
                    currentRef.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Log.e(TAG, "initial");
                            Log.e(TAG, dataSnapshot.toString());
                            currentRef.removeEventListener(this);
                            launchHandler.postDelayed(() -> {
                                startCallActivity();
                            }, 10000);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Each frame writes the animated width into the layout params; requestLayout
                    // makes it take effect.
                    valueAnimator.addUpdateListener(animation -> {
                        int value = (Integer) animation.getAnimatedValue();
                        button.getLayoutParams().width = value;
                        button.requestLayout();
                    });

                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            // The label is cleared at the start so the text is not squeezed as the
                            // button narrows.
                            signInButton.setText("");
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // The spinner appears only once the button has reached its quarter
                            // width.
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                    // The flag flips as soon as the shrink starts. A further tap runs
                    // buttonClickDisable, which cancels the delayed start if it is still pending.
                    buttonClicked = !buttonClicked;
                    valueAnimator.setDuration(300);
                    valueAnimator.start();
                } else {
                    Toast.makeText(this, "Check Your Connection", Toast.LENGTH_SHORT).show();
                }
            } else {
                showInvalidSourceDialog();
            }
        } else {
            Toast.makeText(this, "Credentials Not Valid", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets gender whether or not the button reports checked. Ids other than the two radios leave
     * gender unchanged.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.female_radio:
                if (checked) {
                    Log.e(TAG, "female radio clicked");
                }
                gender = "female";
                break;
            case R.id.male_radio:
                if (checked) {
                    Log.e(TAG, "male radio clicked");
                }
                gender = "male";
                break;
        }
    }

    /**
     * Writes signed_up and from_email to "sign_up_pref" with apply, which saves asynchronously, so
     * SplashActivity later routes straight to VideoCallWaitActivity. The FromEmail extra is what
     * IntroActivity.checkLogin reads. finish removes this screen from the back stack.
     */
    private void startCallActivity() {
        SharedPreferences settings = getSharedPreferences("sign_up_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("signed_up", true);
        editor.putBoolean("from_email", true);
        editor.apply();
        Intent intent = new Intent(this, IntroActivity.class);
        intent.putExtra("FromEmail", true);
        startActivity(intent);
        finish();
    }
    /**
     * This reverses the shrink, from a quarter width back to buttonDefaultWidth, and cancels a
     * pending start. The spinner hides when the animation starts, and the label returns when it ends.
     */
    private void buttonClickDisable(final Button button) {
        // A null token removes every pending runnable on this handler, and the handler carries
        // only the launch.
        launchHandler.removeCallbacksAndMessages(null);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(buttonDefaultWidth/4, buttonDefaultWidth);
        valueAnimator.addUpdateListener(animation -> {
            int value = (Integer) animation.getAnimatedValue();
            button.getLayoutParams().width = value;
            button.requestLayout();
        });

        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                signInButton.setText("Take Me In");
            }
        });
        buttonClicked = !buttonClicked;
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    private boolean isEmailValid(String email) {

        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Returns a random UUID in its 36-character string form.
     */
    private String getUid() {
        Log.e(TAG, "getUid()");
        return UUID.randomUUID().toString();
    }

    /**
     * Static, so it needs only a dispatcher. windowStart is 4×3600 + 30×60 = 16200 s and windowEnd
     * is 5×3600 = 18000 s; both fit easily in an int.
     */
    public static Job createJob(FirebaseJobDispatcher dispatcher) {
        int windowStart = (int) TimeUnit.HOURS.toSeconds(4)
                + (int) TimeUnit.MINUTES.toSeconds(30);

        int windowEnd = (int) TimeUnit.HOURS.toSeconds(5);

        return dispatcher.newJobBuilder()

                // the JobService that will be called
                .setService(NotificationJobService.class)

                // uniquely identifies the job
                .setTag("NotificationJob")

                // recurring job
                .setRecurring(true)

                // persist past a device reboot
                .setLifetime(Lifetime.FOREVER)

                // run within a window of 4.5 to 5 hours
                .setTrigger(Trigger.executionWindow(windowStart, windowEnd))

                // overwrite an existing job with the same tag
                .setReplaceCurrent(true)

                // retry with linear backoff
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)

                // constraints to meet for this job to run
                .setConstraints(Constraint.ON_ANY_NETWORK)

                .build();

    }

    /**
     * Delegates to the shared InterstitialAdSingleton, using this activity as the context.
     */
    public void showInterestitial() {
        InterstitialAdSingleton.getInstance(EmailActivity.this).showInterstitial();
    }
}
