/*
 * Pairs this device with another waiting user through the Firebase Realtime Database list at
 * waitingusers/users, then opens a video call room that both users share. Each device keys its
 * list node by a lasting id (perm_uid) and names its room with a per-session id (temp_uid).
 * Pressing Start either claims the first waiting node it finds or writes its own waiting node and
 * waits ten seconds. A listener on its own node sees when another device claims it, and each side
 * then starts VideoCallActivity with the claimed node's temp id as the room. The same screen runs
 * the drawer, ads, analytics, a recurring notification job and a phone-state listener that leaves
 * the list when a call rings.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belbenor.voicechat.R;
import com.belbenor.voicechat.ads.AnalyticSingaltonClass;
import com.belbenor.voicechat.ads.AppController;
import com.belbenor.voicechat.ads.GoogleAds;
import com.belbenor.voicechat.ads.InterstitialAdSingleton;
import com.belbenor.voicechat.app_rtc_sample.web_rtc.Certification;
import com.belbenor.voicechat.models.User;
import com.belbenor.voicechat.pushNotificationFCM.NotificationJobService;
import com.belbenor.voicechat.utils.Connection;
import com.belbenor.voicechat.utils.PreferenceHandler;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class VideoCallWaitActivity extends AppCompatActivity {
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * Reference to waitingusers/users, assigned in setUpFirebase; it stays null until then, so
     * every search, claim and removeNode call depends on checkAppSource having run first.
     */
    DatabaseReference rootRef = null;
    /**
     * This device's own entry, the child of rootRef keyed by perm_uid; the claim listener, onStop
     * and onDestroy all act on it.
     */
    DatabaseReference currentRef;
    Button startCallButton;
    SpinKitView spinKitView;
    private GoogleAds googleAds;
    private DrawerLayout mDrawer;
    private TelephonyManager tm;
    private CallStateListener phoneStateListener;
    private ValueEventListener currentListener;
    /**
     * One handler for the search timeout, held in a field so that startCallStopListener can drop
     * the previous timeout before posting a new one.
     */
    private final Handler stopWaitingHandler = new Handler();
    /**
     * Per-session id written into our node as uid_temp; it is also our room id whenever another
     * user claims us.
     */
    private String temp_uid;
    /**
     * Lasting id saved through PreferenceHandler and used as the key of our node under rootRef.
     */
    private String perm_uid;
    private PreferenceHandler preferenceHandler;
    /**
     * CONNECTED_FLAG is the result code from the call screen that onActivityResult treats as a
     * finished connection.
     */
    private final int CONNECTED_FLAG = 112, ERROR_FLAG = -112;
    private String TAG = "VideoCallWaitActivity";

    /**
     * callButtonCancellable is true while a search runs and the button reads Cancel;
     * handlerBoolean arms the ten-second timeout, and every path out of searching clears it;
     * calledListenerInitial makes the claim listener skip its first snapshot that exists.
     */
    private boolean calledListenerInitial = true, callButtonCancellable = false, weCalling = false, handlerBoolean = false;
    /**
     * Room id handed to connectToRoom: our own temp_uid when we were claimed, or the claimed
     * user's uid_temp when we claimed them.
     */
    private String callTempUid;
    /**
     * Set to our perm_uid when we claim someone, so the transaction writes it into their otheruid;
     * set to the claimer's uid when we are claimed.
     */
    private String otherUid = "";
    private NavigationView navigationView;
    AppController controller;
    private static final int CONNECTION_REQUEST = 1;
    private static final int RC_CALL = 111;
    private static final int RC_CALL2 = 222;
    /**
     * True while the call screen runs, so that onStop leaves our node alone; onActivityResult
     * clears it.
     */
    private boolean _calling = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_callwait);
        preferenceHandler = new PreferenceHandler(this);
        // A stored value of "default" means no id exists yet, so a random UUID is made and saved
        // once; later launches reuse the same node key.
        if (preferenceHandler.getUID().equalsIgnoreCase("default")) {
            perm_uid = getUid();
            preferenceHandler.setUID(perm_uid);
        } else {
            perm_uid = preferenceHandler.getUID();
        }

        Log.e(TAG, "permanentUID = " + perm_uid);

        // A fresh room id for each creation of this screen; the call starts out assuming we will
        // be the one claimed.
        temp_uid = getUid();
        callTempUid = temp_uid;
        checkAppSource();

        Log.d("Firebase", "token " + FirebaseInstanceId.getInstance().getToken());
        FirebaseMessaging.getInstance().subscribeToTopic("all");

        //Notification & its action
        if (getIntent().getBooleanExtra("SERVER_NOTIFICATION", false)) {
            // Opened from a server notification: this tries the store app's market link for the
            // package in the extra, then the web store page if no app handles that, and logs if
            // neither opens.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getIntent().getStringExtra("packagename"))));
            } catch (ActivityNotFoundException ex) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getIntent().getStringExtra("packagename"))));
                } catch (ActivityNotFoundException noBrowser) {
                    Log.e(TAG, "No app opens the store page");
                }
            }
        }

    }

    private void checkAppSource() {
        // The order matters: setUpFirebase assigns currentRef, which setCurrentFirebaseListeners
        // uses at once, and initializeAds creates googleAds before onResume calls it.
        init();
        initScheduler();
        initializeAds();
        sendAnalyticsData();
        setUpFirebase();
        setCurrentFirebaseListeners();
        initialPermission();
        // A certificate failure is only logged, so the rest of setup still runs.
        try {
            setCertificate();
        } catch (CertificateException e) {
            Log.e(TAG, "Certification exception");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStoreException");
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.e(TAG, "KeyManagementException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            e.printStackTrace();
        }
    }


    private void setCertificate() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        // All the checked exceptions pass up to checkAppSource, which logs each type separately.
        Certification.setCertificates(this);
    }

    public void init() {
        // The cast works only when the manifest names AppController as the application class.
        controller = (AppController) getApplicationContext();
        startCallButton = findViewById(R.id.call_button);
        spinKitView = findViewById(R.id.spin_kit);
        mDrawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nvView);
        setupDrawerContent(navigationView);
        phoneStateListener = new CallStateListener();
        tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Ringing calls reach CallStateListener from here on; onDestroy removes this registration
        // with LISTEN_NONE.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void setupDrawerContent(NavigationView navigationView) {

        navigationView.setNavigationItemSelectedListener(
                menuItem -> {

                    // Every case except privacy_menu returns true, which shows the tapped item as
                    // selected in the drawer.
                    switch (menuItem.getItemId()) {

                        case R.id.audio_call:
                            startActivity(new Intent(VideoCallWaitActivity.this, AudioCallWaitActivity.class));
                            mDrawer.closeDrawer(GravityCompat.START);
                            showNavAd();
                            break;
                        // This is already the video screen, so the drawer only closes and the ad
                        // counter moves on.
                        case R.id.video_call:
                            mDrawer.closeDrawer(GravityCompat.START);
                            showNavAd();
                            break;

                        case R.id.share_menu:
                            try {
                                Intent i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_SUBJECT, "Live Chat");
                                String sAux = "\nCheck out this awesome app\n\n";
                                sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " ";
                                i.putExtra(Intent.EXTRA_TEXT, sAux);
                                startActivity(Intent.createChooser(i, "Select an App"));
                            } catch (Exception e) {
                                // Any failure to build or launch the share chooser is dropped, and
                                // the drawer still treats the tap as handled.
                                e.toString();

                            }
                            break;

                        case R.id.privacy_menu:
                            Intent i= new Intent(VideoCallWaitActivity.this,AboutActivity.class);
                            startActivity(i);
                            showNavAd();
                            // Returning false leaves the About entry unselected in the drawer.
                            return false;

                        case R.id.intro_menu:
                            Intent int_intent = new Intent(VideoCallWaitActivity.this,IntroActivity.class);
                            startActivity(int_intent);
                            showNavAd();
                            break;
                    }
                    return true;
                });
    }

    private void initializeAds() {
        AdView ad = findViewById(R.id.adView);
        // onResume, onPause and onDestroy all call googleAds, so it must exist before the first
        // resume.
        googleAds = new GoogleAds(this, ad);
    }

    private void setUpFirebase() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hamburger);
        SharedPreferences mPrefs = getSharedPreferences("sign_up_pref", MODE_PRIVATE);
        // The from_email flag is used up once: signed_up is set, the flag is cleared, and both
        // branches then point at the same path.
        if (mPrefs.getBoolean("from_email", false)) {
            Log.e(TAG, "from email true");
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("signed_up", true);
            editor.putBoolean("from_email", false);
            editor.apply();
            rootRef = FirebaseDatabase.getInstance().getReference("waitingusers/" + "users");
            currentRef = rootRef.child(perm_uid);
        } else {
            Log.e(TAG, "from email false");
            Log.e(TAG, "setUpFirebase: creating firebase instance");
            rootRef = FirebaseDatabase.getInstance().getReference("waitingusers/" + "users");
            currentRef = rootRef.child(perm_uid);
        }

    }


    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause");
        // Ad loading stops while paused and starts again in onResume.
        googleAds.stopAdsCall();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops phone-state callbacks so that CallStateListener cannot touch views after the
        // screen is gone.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (currentRef != null) {
            // Detaches our listener before deleting our node, so no waiting entry outlives the
            // screen.
            currentRef.removeEventListener(currentListener);
            currentRef.removeValue();
        }
        googleAds.destroyAds();
    }

    private void sendAnalyticsData() {
        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Video Call Index activity");
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
        googleAds.startAdsCall();
    }

    private void setCurrentFirebaseListeners() {
        Log.e(TAG, "setCurrentFirebase");

        // The listener stays attached for the life of the screen; a write to our own node by
        // another device's transaction is how we learn we were claimed.
        currentListener = currentRef.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                log("setCurrentFirebaseListeners onChange");
                // Missing snapshots are ignored, including the one fired when removeNode deletes
                // our node.
                if (dataSnapshot.exists()) {
                    User user = dataSnapshot.getValue(User.class);
                    Log.e(TAG + "setCurrentFirebase ", "datachange Value is: " + user.getUid_perm());

                    // We connect only on a later snapshot where the node says waiting=false while
                    // we still search; for example, our own waiting=true write is only marked as
                    // seen, but another device's write of waiting=false while the button reads
                    // Cancel leads to connect.
                    if (calledListenerInitial || user.isWaiting() || !callButtonCancellable) {
                        Log.e(TAG, "value is not waiting");
                        calledListenerInitial = false;
                    } else {

                        Log.e(TAG, "value is waiting");
                        weCalling = false;
                        // The claimer stored its perm_uid here.
                        otherUid = user.getOtheruid();
                        // callTempUid still holds our temp_uid at this point, so we join the room
                        // named by our own node.
                        connect();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e(TAG, "setCurrentFirebase Failed to read value.", databaseError.toException());
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated here; the toolbar home button is still handled below.
        return true;
    }


    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The hamburger set in setUpFirebase opens the drawer instead of going up.
                mDrawer.openDrawer(GravityCompat.START);
                return true;

            case R.id.privacy_menu:
                startActivity(new Intent(this, AboutActivity.class));
                showInterestitial();
                return true;

            case R.id.share_menu:
                try {

                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(Intent.EXTRA_SUBJECT, "Live Chat");
                    String sAux = "\nCheck out this awesome app\n\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " ";
                    i.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i, "Select an App"));

                } catch (Exception e) {

                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passing results to EasyPermissions lets it call connect again, through
        // @AfterPermissionGranted(RC_CALL), once all three permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(RC_CALL)
    private void connect() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // The room id was already chosen by whichever side of the match reached this point.
            connectToRoom(callTempUid);
        } else {
            // If the user grants the permissions, the annotation calls connect again and the room
            // opens then.
            EasyPermissions.requestPermissions(this, "Need some permissions", RC_CALL, perms);
        }
    }

    private void initialPermission() {
        // Request code 232 has no @AfterPermissionGranted method, so this early request only
        // decides whether a later connect finds the permissions already granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO}, 232);

    }

    private void connectToRoom(String roomId) {
        try {
            Intent intent = new Intent(this, VideoCallActivity.class);
            intent.putExtra(CallActivity.EXTRA_ROOMID, roomId);
            // _calling keeps onStop from removing our node while the call screen covers this one,
            // and clearing handlerBoolean turns any pending ten-second timeout into a no-op.
            _calling = true;
            handlerBoolean = false;
            startActivityForResult(intent, CONNECTION_REQUEST);
            // Our node is deleted once the call screen starts, so no one else can claim us during
            // the call.
            removeNode(perm_uid);
        } catch (Exception e) {
            log("exception while connecting to room : " + e.getMessage());

        }

    }

    /**
     * Claims the other user by rewriting their node with waiting=false and otheruid set to our
     * perm uid. Their currentRef listener sees this and joins the room named by their temp uid,
     * which we adopt as callTempUid. The rewrite is a transaction that takes only a node that is
     * still waiting; if it is taken or gone, we search again.
     */
    public void callThisPerson(User user) {

        Log.e(TAG, "call this person" + user.getUid_perm() + " and is " + user.isWaiting());
        // Their node is keyed by their perm id under the same list.
        DatabaseReference otherPersonRef = rootRef.child(user.getUid_perm());
        otherUid = perm_uid;
        weCalling = true;
        Log.e(TAG, "other person ref " + otherPersonRef.toString());
        otherPersonRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                User current = currentData.getValue(User.class);
                // Aborting when the node is gone or no longer waiting means that two callers
                // cannot both claim one person.
                if (current == null || !current.isWaiting()) {
                    return Transaction.abort();
                }
                // Their ids are kept and only otheruid and waiting change; that write is what
                // fires their own-node listener.
                currentData.setValue(new User(current.getUid_perm(), current.getUid_temp(), otherUid, false));
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // On an abort or an error nothing was committed, so the list is searched again.
                if (!committed) {
                    checkForOtherPerson();
                    return;
                }
                Log.e(TAG, "update other person");
                // We join the room named by their uid_temp, the same room their listener opens
                // with their own temp id.
                callTempUid = currentData.getValue(User.class).getUid_temp();
                connect();
            }
        });

    }

    public void startCallClicked(View view) {

        // The policy dialog appears while showAgreementDialog is true; DISAGREE only shows an ad
        // and a toast, and no search starts.
        if (preferenceHandler.showAgreementDialog()) {

            new AlertDialog.Builder(this)
                    .setTitle("POLICY AGREEMENT")
                    .setMessage("Please Note that you cannot engage in any activity involving spam, nudity, sexual or abusive material on Live Chat app. Violations of this policy may result in immediate termination from using this app.\n\n" +
                            "If you are under the age of 13, you may not download or use Live Chat.\n\nApplication does not store or share any of this information for any third party. We strongly advise our users not to share any personal information on video calls.\n\nThis is a very secure application. It does not collect any information and allows you to be complete anonymous.\n\nHave fun!")

                    .setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Records the agreement before the start or cancel step below runs.
                            preferenceHandler.insertAgreement(false);

                            // The button toggles: when no search runs it starts one, otherwise the
                            // tap cancels.
                            if (!callButtonCancellable) {
                                Log.e(TAG, "start clicked");
                                if (Connection.isConnected(VideoCallWaitActivity.this)) {
                                    callButtonCancellable = true;
                                    spinKitView.setVisibility(View.VISIBLE);
                                    startCallButton.setText("Cancel");
                                    checkForOtherPerson();
                                    // Arms stopWaiting, so the ten-second timeout posted if we end
                                    // up waiting will reset the screen.
                                    handlerBoolean = true;

                                } else {
                                    Toast.makeText(VideoCallWaitActivity.this, "Check Your Internet Connectivitiy", Toast.LENGTH_SHORT).show();
                                }
                            } else {

                                Log.e(TAG, "cancle clicked");
                                spinKitView.setVisibility(View.INVISIBLE);
                                // The flag is true in this branch, so flipping it sets it to
                                // false.
                                callButtonCancellable = !callButtonCancellable;
                                startCallButton.setText("Start");
                                // Withdraws our waiting node, so no one can claim us after the
                                // cancel.
                                removeNode(perm_uid);
                                handlerBoolean = false;
                            }
                        }
                    })

                    .setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showInterestitial();
                            Toast.makeText(VideoCallWaitActivity.this, "You Cannot Make Calls Without Agreeing to Policy", Toast.LENGTH_SHORT).show();
                        }
                    }).show();

        } else {

            // Same start or cancel toggle as in the dialog's I AGREE handler, used once the
            // agreement is recorded.
            if (!callButtonCancellable) {
                Log.e(TAG, "start clicked");
                if (Connection.isConnected(this)) {
                    callButtonCancellable = true;
                    spinKitView.setVisibility(View.VISIBLE);
                    startCallButton.setText("Cancel");
                    checkForOtherPerson();
                    handlerBoolean = true;

                } else {
                    Toast.makeText(VideoCallWaitActivity.this, "Check Your Internet Connectivitiy", Toast.LENGTH_SHORT).show();
                }
            } else {

                Log.e(TAG, "cancel clicked");
                spinKitView.setVisibility(View.INVISIBLE);
                callButtonCancellable = !callButtonCancellable;
                startCallButton.setText("Start");
                removeNode(perm_uid);
                handlerBoolean = false;
                // Cancelling without the dialog also shows an interstitial ad.
                showInterestitial();
            }
        }
    }


    private void checkForOtherPerson() {
        Log.e(TAG, "check for other person");
        // Every pass that reaches onDataChange ends in one of two outcomes, a claim or a write of
        // our own waiting node, and removes this listener either way.
        rootRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Log.e(TAG + "datachange", "checkForOtherPerson");
                long seen_users_count = 0;
                long otherperson_count = 0;

                long all_users_count = dataSnapshot.getChildrenCount();
                // An empty list goes straight to writing our own waiting node.
                if (dataSnapshot.exists() && all_users_count >= 1) {

                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                        // Counting each child lets the loop spot the last one.
                        seen_users_count = seen_users_count + 1;


                        User value = postSnapshot.getValue(User.class);
                        // The first waiting child is claimed; a child that cannot be read as a
                        // User is skipped.
                        if (value != null && value.isWaiting()) {
                            otherperson_count = otherperson_count + 1;
                            callThisPerson(value);
                            rootRef.removeEventListener(this);
                            break;
                        }
                        // Since a waiting child ends the loop first, otherperson_count is still 0
                        // here; for example, with three children and none waiting, the third pass
                        // has seen=3, equal to all=3, and we add ourselves.
                        if (seen_users_count == all_users_count && otherperson_count == 0) {
                            Log.e(TAG, "not exist add to list");
                            rootRef.removeEventListener(this);
                            // Our entry carries our room id and waiting=true, so another searcher
                            // can claim it, and our currentRef listener sees the claim.
                            rootRef.child(perm_uid).setValue(new User(perm_uid, temp_uid, "", true));
                            // Starts the ten-second limit on how long we stay in the list.
                            startCallStopListener();
                            break;
                        }
                    }


                } else {
                    Log.e(TAG, "not exist add to list");
                    rootRef.removeEventListener(this);
                    // Same outcome as when no child is waiting: add ourselves, then start the
                    // timeout.
                    rootRef.child(perm_uid).setValue(new User(perm_uid, temp_uid, "", true));
                    startCallStopListener();

                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // On a read failure the listener stays and no node is written, so the spinner
                // keeps turning until the user cancels.
                Log.e(TAG, "Failed to read value.", error.toException());
            }
        });
    }

    private void initScheduler() {

        FirebaseJobDispatcher dispatcher =
                new FirebaseJobDispatcher(new GooglePlayDriver(this));

        Job myJob = createJob(dispatcher);
        // The job uses a fixed tag and setReplaceCurrent(true), so scheduling it on every creation
        // replaces the earlier job instead of adding another.
        dispatcher.mustSchedule(myJob);

    }

    public static Job createJob(FirebaseJobDispatcher dispatcher) {

        // The window runs from 4 h 30 min (16200 + 0 → 14400 + 1800 = 16200 s) to 5 h (18000 s)
        // after scheduling and repeats, since the job is recurring.
        int windowStart = (int) TimeUnit.HOURS.toSeconds(4) + (int) TimeUnit.MINUTES.toSeconds(30);
        int windowEnd = (int) TimeUnit.HOURS.toSeconds(5);

        return dispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                .setService(NotificationJobService.class)
                .setTag("NotificationJob")
                .setReplaceCurrent(true)
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(
                        windowStart,
                        windowEnd))
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();

    }

    public void showNavAd() {

        // The counter is static on AppController, so drawer taps from any screen that uses it
        // share one count; from 0, the first tap makes it 1 with no ad, and the second makes it 2,
        // shows an ad and resets it to 0.
        AppController.navAdPosition++;
        if (AppController.navAdPosition >= 2) {
            showInterestitial();
            AppController.navAdPosition = 0;
        }

    }

    /**
     * Reacts only to ringing; the off-hook and idle states change nothing.
     */
    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // An incoming call ends the search: our node is deleted, the button goes back
                    // to Start and the timeout is disarmed.
                    removeNode(perm_uid);
                    callButtonCancellable = false;
                    startCallButton.setText("Start");
                    spinKitView.setVisibility(View.INVISIBLE);
                    handlerBoolean = false;
                    Toast.makeText(VideoCallWaitActivity.this, "Incoming: " + incomingNumber, Toast.LENGTH_LONG).show();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // We leave the list whenever the screen stops, unless the call screen is what covers it.
        if (!_calling) {
            if (currentRef != null)
                currentRef.removeValue();
        }

    }

    private String getUid() {
        Log.e(TAG, "getUid()");
        // Each call returns a new random id; this is used for both perm_uid and temp_uid.
        return UUID.randomUUID().toString();
    }

    private void removeNode(String key) {
        Log.e(TAG, "removeNode()" + key);
        // Deletes the node under rootRef with the given key; every caller passes our own perm_uid.
        rootRef.child(key).removeValue();
    }

    private void log(String msg) {
        Log.e(TAG, msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cleared for any result, including the rating screen's return.
        _calling = false;
        log("onActivityResult with request : " + requestCode);
        // 201 is the rating screen launched below, so its return only shows an ad.
        if (requestCode == 201) {
            showInterestitial();
            return;
        }

        // After a completed call, a new temp_uid is made, so the next search offers a new room id.
        if (resultCode == CONNECTED_FLAG) {
            currentRef.removeValue();
            Log.e(TAG, "Connected");
            temp_uid = getUid();
            callTempUid = temp_uid;
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
            callButtonCancellable = false;
            // Launched with 201, so its return lands in the early branch above.
            startActivityForResult(new Intent(VideoCallWaitActivity.this, RatingActivity.class), 201);
            showInterestitial();

        } else {
            // Any other result code, such as a call that never connected, resets the screen and
            // keeps the same temp_uid.
            currentRef.removeValue();
            // Our own room again: a claim we made had set the other user's.
            callTempUid = temp_uid;
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
            callButtonCancellable = false;
            Log.e(TAG, "onActivityResult Not Connected " + resultCode + requestCode);

        }
    }

    public void startNewCall() {
        Log.e(TAG, "startNewCall called");
        // A new room id is made before the delayed search writes our node with it.
        temp_uid = getUid();
        callTempUid = temp_uid;
        handlerBoolean = true;
        // The search starts 8000 ms later, and only if the network is up.
        new Handler().postDelayed(() -> {
            Log.e(TAG, "inside handler");
            callButtonCancellable = true;
            if (Connection.isConnected(VideoCallWaitActivity.this)) {
                spinKitView.setVisibility(View.VISIBLE);
                startCallButton.setText("Cancel");
                checkForOtherPerson();
            } else {
                startCallButton.setText("Start");
                spinKitView.setVisibility(View.INVISIBLE);
            }
        }, 8000);
    }

    private void startCallStopListener() {

        Log.e(TAG, "startCallStopListener()");
        // A timeout left from an earlier search is dropped, so only this search can time out.
        stopWaitingHandler.removeCallbacksAndMessages(null);
        // After 10000 ms, stopWaiting resets the screen unless a connect, cancel or ringing call
        // has cleared handlerBoolean first.
        stopWaitingHandler.postDelayed(this::stopWaiting, 10000);
    }

    private void stopWaiting() {
        Log.e(TAG, "stopWaiting()");
        // handlerBoolean is false once a room has opened or the search was cancelled, so a late
        // timeout then does nothing.
        if (handlerBoolean) {
            Log.e(TAG, "stopWaiting() _calling is false");
            Toast.makeText(VideoCallWaitActivity.this, "All users are busy, try again after a moment", Toast.LENGTH_SHORT).show();
            // Leaving the list here stops a late claim from reaching us after the screen says
            // everyone is busy.
            removeNode(perm_uid);
            callButtonCancellable = false;
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
        }
    }

    public void showInterestitial() {
        // Showing the ad is left to the shared InterstitialAdSingleton.
        InterstitialAdSingleton.getInstance(this).showInterstitial();
    }
}
