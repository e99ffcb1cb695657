/*
 * Pairs strangers for random audio calls through a Firebase Realtime Database list under
 * audiowaitingusers/users, keyed by a per-install permanent id. Pressing Start reads that list
 * once. If someone is waiting, a transaction claims their node and this side joins their room id.
 * If no one is, this user writes a waiting node, and a value listener on it waits to be claimed,
 * with a 10 second timeout. Both sides then open AudioCallActivity with the same temporary room
 * id, and its result code decides whether a rating screen follows.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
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

public class AudioCallWaitActivity extends AppCompatActivity {
    FirebaseDatabase database = FirebaseDatabase.getInstance();
    /**
     * rootRef points at the whole waiting list and currentRef at this user's own child; both are
     * set in setUpFirebase, so nothing may use them before that runs.
     */
    DatabaseReference rootRef = null;
    DatabaseReference currentRef;

    private DrawerLayout mDrawer;
    private NavigationView navigationView;
    private TelephonyManager tm;
    private CallStateListener phoneStateListener;
    private ValueEventListener currentListener;
    private final Handler stopWaitingHandler = new Handler();
    private PreferenceHandler preferenceHandler;
    private GoogleAds googleAds;
    private TextView timerText;

    private String TAG = "AudioCallWaitActivity";
    AppController controller;

    /**
     * Result code that onActivityResult treats as a real connection; only this code leads to the
     * rating screen.
     */
    private final int CONNECTED_FLAG = 112;
    private final int ERROR_FLAG = -112;

    /**
     * Key of this install's node in the waiting list; it survives relaunches through
     * PreferenceHandler, while temp_uid below is a fresh room id.
     */
    private String perm_uid;
    private String temp_uid;

    private static final int CONNECTION_REQUEST = 1;
    private static final int RC_CALL = 111;
    private static final int RC_CALL2 = 222;


    /**
     * Skips the first existing snapshot of our own node, which is our own waiting=true write, so
     * only a later change can start a call.
     */
    private boolean calledListenerInitial=true;
    /**
     * True from a successful Start until connect, cancel, timeout or a ringing phone; the button
     * reads Cancel meanwhile, and the node listener may only connect while it is set.
     */
    private boolean callButtonCancellable=false;
    private boolean weCalling=false;
    /**
     * Holds the perm uid that goes into a claimed node's otheruid: our own when we claim someone,
     * the claimer's when someone claims us.
     */
    private String otherUid="";
    Button startCallButton;
    /**
     * True between launching the call screen and getting its result, so onStop leaves the waiting
     * list alone while the call covers this screen.
     */
    private boolean _calling=false;
    SpinKitView spinKitView;
    /**
     * Guards the 10 second timeout in stopWaiting. Connecting, cancelling and an incoming phone
     * call clear it, so a timer that is already posted does nothing; a new search replaces it.
     */
    private boolean handlerBoolean=false;
    /**
     * Room id handed to the call screen: our own temp_uid while we wait to be claimed, or the
     * claimed user's temp uid when we claim them.
     */
    private String callTempUid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_callwait);

        preferenceHandler = new PreferenceHandler(this);

        // "default" is taken as the not-yet-stored value: the first launch creates and saves a
        // random UUID, and later launches reuse it, so the node key stays the same.
        if (preferenceHandler.getUID().equalsIgnoreCase("default")){
            perm_uid= getUid();
            preferenceHandler.setUID(perm_uid);
        }
        else {
            perm_uid = preferenceHandler.getUID();
        }
        Log.e(TAG,"permanentUID = "+perm_uid);

        // A new room id each launch; until this user claims someone, callTempUid is simply our
        // own.
        temp_uid= getUid();
        callTempUid=temp_uid;


        checkAppSource();
    }

    private void checkAppSource() {
        // Order matters: init wires the views and phone listener, setUpFirebase must build
        // currentRef before setCurrentFirebaseListeners attaches to it, and googleAds must exist
        // before onResume and onPause use it. Certificate failures are only logged, so the screen
        // still opens.
        init();
        initScheduler();
        initializeAds();
        sendAnalyticsData();
        setUpFirebase();
        setCurrentFirebaseListeners();
        initialPermission();
        try {
            setCertificate();
        } catch (CertificateException e) {
            Log.e(TAG,"Certification exception");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG,"NoSuchAlgorithmException");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e(TAG,"KeyStoreException");
            e.printStackTrace();
        } catch (KeyManagementException e) {
            Log.e(TAG,"KeyManagementException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG,"IOException");
            e.printStackTrace();
        }
    }

    private void setCertificate() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        Certification.setCertificates(this);
    }

    public void init(){
        controller = (AppController) getApplicationContext();

        startCallButton = findViewById(R.id.call_button);
        spinKitView = findViewById(R.id.spin_kit);

        mDrawer = findViewById(R.id.drawer_layout);

        // Find our drawer view
        navigationView = findViewById(R.id.nvView);

        timerText = findViewById(R.id.timerText);

        setupDrawerContent(navigationView);

        // Listens for phone call state so an incoming call takes this user off the waiting list.
        phoneStateListener = new CallStateListener();
        tm = (TelephonyManager) AudioCallWaitActivity.this.getSystemService(TELEPHONY_SERVICE);
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void setupDrawerContent(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                menuItem -> {
                    log("set drawer some click with id "+menuItem.getItemId()+ " pluse mine is 2131296473");

                    Intent i = null;
                    switch(menuItem.getItemId()) {
                        case R.id.video_call:
                        i = new Intent(this, VideoCallWaitActivity.class);
                        startActivity(i);
                        mDrawer.closeDrawer(GravityCompat.START);
                        showNavAd();
                        break;
                        case R.id.audio_call:
                            mDrawer.closeDrawer(GravityCompat.START);
                            showNavAd();
                            break;
                        case R.id.intro_menu:
                            i = new Intent(this, IntroActivity.class);
                            startActivity(i);
                            showNavAd();
                            return true;
                        case R.id.privacy_menu:
                            i = new Intent(this, AboutActivity.class);
                            startActivity(i);
                            showNavAd();
                            return false;
                        case R.id.share_menu:
                            try
                            {
                                // Builds a plain-text share with a Play Store link formed from
                                // this app's package name; any failure while opening the chooser
                                // is swallowed.
                                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Live Chat");
                                String sAux = "\nCheck out this awesome app\n\n";
                                sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " ";
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                                startActivity(Intent.createChooser(sendIntent, "Select an App"));
                            }
                            catch (Exception e)
                            {
                                e.toString();
                            }
                            break;
                    }

                    return true;
                });
    }


    private void initializeAds() {
        AdView adView = findViewById(R.id.adView);
        // onResume starts and onPause stops loading for this banner, and onDestroy releases it.
        googleAds = new GoogleAds(this, adView);

    }

    private void setUpFirebase() {
        // The home button gets a hamburger icon; tapping it arrives as android.R.id.home, which
        // opens the drawer.
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_hamburger);
         // Every user's node lives under this path, keyed by perm_uid.
         rootRef = FirebaseDatabase.getInstance().getReference("audiowaitingusers/users");
         currentRef = rootRef.child(perm_uid);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e(TAG, "onPause" );
        googleAds.stopAdsCall();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops listening to phone calls and to our node, and takes this user off the waiting list
        // when the screen goes away for good.
        tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        if(currentRef!=null){
            currentRef.removeEventListener(currentListener);
            currentRef.removeValue();
        }
        googleAds.destroyAds();

    }
    private void sendAnalyticsData(){
        AnalyticSingaltonClass.getInstance(this).sendScreenAnalytics("Audio Call Index Activity");
    }



    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume" );
        googleAds.startAdsCall();
    }


    private void setCurrentFirebaseListeners() {
        Log.e(TAG,"setCurrentFirebase");
        // Stays attached for the life of the screen and is removed in onDestroy. Our node only
        // turns waiting=false when another user's transaction in callThisPerson claims it, and
        // that change starts the call using our own room id in callTempUid.
        currentListener = currentRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                if (dataSnapshot.exists()) {
                    User value = dataSnapshot.getValue(User.class);
                    Log.e(TAG+"setCurrentFirebase ", "data change Value is: " +value.getUid_perm());
                    // All three must hold: the arming snapshot has already been seen, the node was
                    // claimed, and this user is still searching; a change that arrives after
                    // cancel or timeout does nothing.
                    if(!calledListenerInitial && !value.isWaiting() && callButtonCancellable){
                        Log.e(TAG,"value is waiting" );
                        weCalling=false;
                        otherUid = value.getOtheruid();
                        connect();
                    }else {
                        // The first existing snapshot, normally our own waiting write, lands here
                        // and arms the listener.
                        Log.e(TAG,"value is not waiting" );
                        calledListenerInitial=false;
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
                Log.e(TAG,"setCurrentFirebase Failed to read value.",error.toException());
            }
        });
    }

    private class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state,String incomingNumber){
            switch(state){
                // A ringing phone ends the search: the node is removed, the button is reset, and
                // clearing handlerBoolean leaves the pending timeout nothing to do.
                case TelephonyManager.CALL_STATE_RINGING:
                    removeNode(perm_uid);
                    callButtonCancellable=false;
                    startCallButton.setText("Start");
                    spinKitView.setVisibility(View.INVISIBLE);
                    handlerBoolean = false;
                    Toast.makeText(AudioCallWaitActivity.this, "Incoming: "+incomingNumber, Toast.LENGTH_LONG).show();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    break;
            }
        }
    }


    public void showNavAd() {
        // AppController.navAdPosition is a static counter shared across screens, so every second
        // drawer action shows an interstitial: 0 becomes 1 with no ad, then 2 resets to 0 and
        // shows one.
        AppController.navAdPosition++;

        if (AppController.navAdPosition >= 2) {
            AppController.navAdPosition = 0;
            showInterestitial();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        // Inflates no menu and just reports the menu as ready.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        log("some click with id "+item.getItemId()+ " pluse mine is 2131296473");

        Intent i = null;
        switch (item.getItemId()) {
            case android.R.id.home:
                mDrawer.openDrawer(GravityCompat.START);
                return true;

            case R.id.intro_menu:
                log("intro clicked");
                i = new Intent(this, IntroActivity.class);
                startActivity(i);
                return true;

            case R.id.privacy_menu:
                i = new Intent(this, AboutActivity.class);
                startActivity(i);
                return true;

            case R.id.share_menu:
                try
                {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Live Chat");
                    String sAux = "\nCheck out this awesome app\n\n";
                    sAux = sAux + "https://play.google.com/store/apps/details?id=" + getPackageName() + " ";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(sendIntent, "Select an App"));
                }
                catch (Exception e)
                {
                }
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards results to EasyPermissions, which runs connect again once the RC_CALL request
        // is granted; the startup request with code 232 matches no annotated method here, so
        // granting it only grants.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @AfterPermissionGranted(RC_CALL)
    private void connect() {
        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO};
        if (EasyPermissions.hasPermissions(this, perms)) {
            connectToRoom(callTempUid);
        } else {
            EasyPermissions.requestPermissions(this, "Need some permissions", RC_CALL, perms);
        }
    }

    private void initialPermission(){

        // Asked up front so that a later connect usually finds the permissions already granted.
        ActivityCompat.requestPermissions( this,
                new String[] { Manifest.permission.CAMERA , Manifest.permission.READ_PHONE_STATE ,Manifest.permission.RECORD_AUDIO}
                , 232 );
    }

    private void connectToRoom(String roomId) {
            Intent intent = new Intent(AudioCallWaitActivity.this, AudioCallActivity.class);
            intent.putExtra(CallActivity.EXTRA_ROOMID,roomId);
        // _calling tells onStop the call screen is on top, and clearing handlerBoolean keeps the
        // 10 second timeout from firing during the call. The node is removed after launching, so
        // no one else can claim this user mid-call.
        _calling=true;
        handlerBoolean = false;
        log("room id is : "+roomId);
            startActivityForResult(intent, CONNECTION_REQUEST);

        removeNode(perm_uid);
    }

    public void callThisPerson(User user){
        log("call this person"+user.getUid_perm()+" and is "+user.isWaiting());

        // Overwriting the other node with waiting=false and otheruid=our perm_uid is the signal
        // their node listener reacts to. It is a transaction, so only a node that is still waiting
        // is claimed; a searcher who finds it taken or gone searches again.
        DatabaseReference otherPersonRef = rootRef.child(user.getUid_perm());
        // otherUid becomes our perm uid so the transaction writes it as the claimed node's
        // otheruid; weCalling marks this side as the caller.
        otherUid=perm_uid;
        weCalling=true;
        Log.e(TAG,"other person ref "+otherPersonRef.toString());
        otherPersonRef.runTransaction(new Transaction.Handler() {
            @NonNull
            @Override
            public Transaction.Result doTransaction(@NonNull MutableData currentData) {
                // Firebase may run this more than once on its copy of the node. The User arguments
                // run perm uid, temp uid, otheruid, waiting, matching the waiting-node write in
                // checkForOtherPerson, so only otheruid and waiting change.
                User current = currentData.getValue(User.class);
                if (current == null || !current.isWaiting()) return Transaction.abort();
                currentData.setValue(new User(current.getUid_perm(),current.getUid_temp(), otherUid,false));
                return Transaction.success(currentData);
            }

            @Override
            public void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData) {
                // An abort or an error leaves committed false, so the search runs again; it may
                // find someone else or add this user as waiting.
                if (!committed) {
                    checkForOtherPerson();
                    return;
                }
                log("update other person");

                // currentData is the committed node, so its temp uid becomes the room id, while
                // the claimed user connects with that same id as its own callTempUid. Example: if
                // they wrote temp uid R, both sides open room R.
                callTempUid = currentData.getValue(User.class).getUid_temp();

                connect();
            }
        });
    }

    public void startCallClicked(View view) {

        // Until the policy is accepted, a dialog comes first. Agreeing records it through
        // insertAgreement(false) and then runs the same start or cancel toggle as the else branch;
        // disagreeing only shows a toast and an ad.
        if(preferenceHandler.showAgreementDialog()){

            new AlertDialog.Builder(this).setTitle("POLICY AGREEMENT").setMessage("Please Note that you cannot engage in any activity involving spam, nudity, sexual or abusive material on Live Chat app. Violations of this policy may result in immediate termination from using this app.\n\nIf you are under the age of 13, you may not download or use Live Chat.\n\nApplication does not store or share any of this information for any third party. We strongly advise our users not to share any personal information on calls.\n\nThis is a very secure application. It does not collect any information and allows you to be complete anonymous.\n\nHave fun!")
                    .setPositiveButton("I AGREE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            preferenceHandler.insertAgreement(false);

                            if(!callButtonCancellable) {
                                Log.e(TAG, "start clicked");
                                if(Connection.isConnected(AudioCallWaitActivity.this)){
                                    callButtonCancellable=true;
                                    spinKitView.setVisibility(View.VISIBLE);
                                    startCallButton.setText("Cancel");
                                    checkForOtherPerson();
                                    handlerBoolean = true;
                                }
                                else {
                                    Toast.makeText(AudioCallWaitActivity.this, "Check Your Internet Connectivitiy", Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                Log.e(TAG, "cancle clicked");
                                spinKitView.setVisibility(View.INVISIBLE);
                                callButtonCancellable =!callButtonCancellable;
                                startCallButton.setText("Start");
                                removeNode(perm_uid);
                                handlerBoolean=false;
                                showInterestitial();

                            }
                            showInterestitial();
                        }
                    }).setNegativeButton("DISAGREE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    showInterestitial();
                    Toast.makeText(AudioCallWaitActivity.this, "You Cannot Make Calls Without Agreeing to Policy", Toast.LENGTH_SHORT).show();
                }
            }).show();

        } else {
            // Works as a toggle: when not searching, a tap starts a search if online; when
            // searching, the same tap cancels. Starting sets handlerBoolean so that the timeout
            // posted later by startCallStopListener can act.
            if(!callButtonCancellable) {
                Log.e(TAG, "start clicked");
                if(Connection.isConnected(this)){
                    callButtonCancellable=true;
                    spinKitView.setVisibility(View.VISIBLE);
                    startCallButton.setText("Cancel");
                    checkForOtherPerson();
                    handlerBoolean = true;
                }
                else {
                    Toast.makeText(this, "Check Your Internet Connectivitiy", Toast.LENGTH_SHORT).show();
                }

            } else {
                // Removing the node and clearing handlerBoolean leave any pending timeout with
                // nothing to do.
                Log.e(TAG, "cancel clicked");
                spinKitView.setVisibility(View.INVISIBLE);
                callButtonCancellable =!callButtonCancellable;
                startCallButton.setText("Start");
                removeNode(perm_uid);
                handlerBoolean=false;
                showInterestitial();

            }
        }
    }

    private void checkForOtherPerson() {
       Log.e(TAG,"check for other person");
       // Used as a one-time read: each path that acts removes the listener before writing, so our
       // own write to the list does not run this search again.
       rootRef.addValueEventListener(new ValueEventListener() {
           @Override
           public void onDataChange(DataSnapshot dataSnapshot) {
               Log.e(TAG + "datachange", "checkForOtherPerson");
               final long countChild = dataSnapshot.getChildrenCount();
               // Walks the children in order and claims the first waiting one. childrenSeen counts
               // visited nodes, so once the last node passes with no waiting user, this user is
               // added instead. Example: with three nodes and none waiting, the third pass sees
               // childrenSeen == 3 and writes our node.
               if (dataSnapshot.exists()&&countChild>=1) {
                   long childrenSeen = 0;
                   for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                       final User user = postSnapshot.getValue(User.class);
                       childrenSeen++;
                       if (user != null && user.isWaiting()) {
                           callThisPerson(user);
                           rootRef.removeEventListener(this);
                           return;
                       } else if (childrenSeen == countChild) {
                           Log.e(TAG,"not exist add to list");
                           rootRef.removeEventListener(this);
                           // Writes waiting=true with an empty otheruid and our temp uid as the
                           // room; currentListener arms itself on this write, and the 10 second
                           // timeout starts.
                           rootRef.child(perm_uid).setValue(new User(perm_uid,temp_uid,"",true));
                           startCallStopListener();
                       }
                   }
               } else  {
                           Log.e(TAG,"not exist add to list");
                           rootRef.removeEventListener(this);
                           rootRef.child(perm_uid).setValue(new User(perm_uid,temp_uid,"",true));
                           startCallStopListener();
               }
           }

           @Override
           public void onCancelled(DatabaseError error) {
               Log.e(TAG, "Failed to read value.", error.toException());
           }
       });
   }

    private void initScheduler() {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(this));
        // Replace-current lets each launch reschedule the same tagged job instead of adding
        // another.
        Job myJob = createJob(dispatcher);
        dispatcher.mustSchedule(myJob);
    }

    public static Job createJob(FirebaseJobDispatcher dispatcher){

        // The window runs from 4 h 30 min = 16200 s to 5 h = 18000 s. The recurring job runs
        // inside it each period, needs any network, and retries linearly on failure.
        int windowStart = (int) TimeUnit.HOURS.toSeconds(4) + (int) TimeUnit.MINUTES.toSeconds(30);
        int windowEnd = (int) TimeUnit.HOURS.toSeconds(5);

        return dispatcher.newJobBuilder()
                .setLifetime(Lifetime.FOREVER)
                .setService(NotificationJobService.class)
                .setTag("NotificationJob")
                .setReplaceCurrent(true)
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(windowStart, windowEnd))
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)//we want onStartJob to be called again if something goes wrong
                .setConstraints(
                        Constraint.ON_ANY_NETWORK
                )
                .build();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen while searching takes this user off the list so no one claims an
        // absent user; during a call connectToRoom has already removed the node.
        if(!_calling) {
            if (currentRef != null) currentRef.removeValue();
        }
    }


    /**
     * A random UUID serves as the first-launch perm id and as every temporary room id.
     */
    private String getUid(){
        Log.e(TAG, "getUid()" );
        return UUID.randomUUID().toString();
    }


    private void removeNode(String permanentUID){
        Log.e(TAG, "removeNode()"+permanentUID);
        rootRef.child(permanentUID).removeValue();
    }
    private void log(String s){
        Log.e(TAG, s );
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            _calling=false;
            log("onActivityResult");
            // 201 is the RatingActivity request started below; coming back from it only shows an
            // interstitial.
            if(requestCode==201){
                showInterestitial();
            }else {
                // A connected call gets a new temp_uid so the next room id differs, resets the
                // button and spinner, and opens the rating screen under request 201.
                if (resultCode == CONNECTED_FLAG){

                    //remove this user's node from the waiting list
                    currentRef.removeValue();

                    Log.e(TAG, "otherUid = "+otherUid);

                    temp_uid =getUid();
                    callTempUid = temp_uid;

                    startCallButton.setText("Start");
                    spinKitView.setVisibility(View.INVISIBLE);
                    callButtonCancellable=false;

                    Intent rating = new Intent(this, RatingActivity.class);
                    startActivityForResult(rating, 201);

                } else {
                    currentRef.removeValue(); // remove permanentUid from call stack if not connected properly
                    // Our own room again: a claim we made had set the other user's.
                    callTempUid = temp_uid;
                    startCallButton.setText("Start");
                    spinKitView.setVisibility(View.INVISIBLE);
                    callButtonCancellable=false;
                    Log.e(TAG, "onActivityResult not connected thus not adding to list" + resultCode + requestCode);
                }}

    }

    /**
     * Starts another search 8 seconds later with a fresh room id. The delayed block searches only
     * when online and otherwise leaves Start showing. handlerBoolean is set up front so that
     * search's timeout can act.
     */
    public void startNewCall(){
        Log.e(TAG,"startNewCall called");

        temp_uid=getUid();
        callTempUid=temp_uid;
        handlerBoolean=true;

        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Log.e(TAG,"inside handler");
            callButtonCancellable=true;
            if (Connection.isConnected(this)) {
                spinKitView.setVisibility(View.VISIBLE);
                startCallButton.setText("Cancel");
                checkForOtherPerson();
            }else {
                startCallButton.setText("Start");
                spinKitView.setVisibility(View.INVISIBLE);
                }
        }, 8000);
    }

    private void startCallStopListener(){

        Log.e(TAG,"startCallStopListener()");
        // Gives up after 10 seconds unless handlerBoolean was cleared first by a connect, cancel
        // or ringing phone. A timeout left from an earlier search is dropped first.
        stopWaitingHandler.removeCallbacksAndMessages(null);
        stopWaitingHandler.postDelayed(this::stopWaiting, 10000);
    }
    private void stopWaiting(){
        Log.e(TAG,"stopWaiting()");

        // Still true only if no connect, cancel or ringing phone came first; then the search ends
        // with a busy message, node removal and a reset button.
        if (handlerBoolean) {
            Log.e(TAG,"stopWaiting() _calling is false");
            Toast.makeText(this, "All users are busy, try again after a moment", Toast.LENGTH_SHORT).show();
            removeNode(perm_uid);
            callButtonCancellable = false;
            startCallButton.setText("Start");
            spinKitView.setVisibility(View.INVISIBLE);
        }
    }

    public void showInterestitial() {
        InterstitialAdSingleton.getInstance(this).showInterstitial();
    }
}
