/*
 * Runs every matchmaking scenario for both wait screens, each with its own Firebase queue path,
 * call screen and the other wait screen the drawer switches to. Before each test the database is
 * cleared, permissions are granted and the screen is opened. Tests seed queue nodes as User values
 * and press the one call button, which reads Start when idle and Cancel while searching. They then
 * check the resulting nodes, started screens, toasts and dialogs.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import static com.belbenor.voicechat.app_rtc_sample.call.Screens.idle;
import static com.belbenor.voicechat.app_rtc_sample.call.Screens.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.belbenor.voicechat.R;
import com.belbenor.voicechat.models.User;
import com.belbenor.voicechat.utils.PreferenceHandler;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class MatchmakingTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {VideoCallWaitActivity.class, "waitingusers/users", VideoCallActivity.class, AudioCallWaitActivity.class},
                {AudioCallWaitActivity.class, "audiowaitingusers/users", AudioCallActivity.class, VideoCallWaitActivity.class}});
    }

    private final Class<? extends Activity> screenClass;
    private final String queue;
    private final Class<? extends Activity> callScreen;
    private final Class<? extends Activity> otherScreen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private String uid;

    public MatchmakingTest(Class<? extends Activity> screenClass, String queue, Class<? extends Activity> callScreen, Class<? extends Activity> otherScreen) {
        this.screenClass = screenClass;
        this.queue = queue;
        this.callScreen = callScreen;
        this.otherScreen = otherScreen;
    }

    @Before
    public void open() {
        // Each test starts from an empty database so queue nodes from earlier tests can't be
        // claimed.
        Screens.clearDatabase();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // Lets pending main-thread work finish before the uid is read.
        idle();
        // The uid names this user's own node, queue/<uid>.
        uid = new PreferenceHandler(app).getUID();
    }

    private void start() {
        // The same button starts and cancels a search, so two calls in a row search and then
        // cancel.
        screen.findViewById(R.id.call_button).performClick();
        idle();
    }

    private void agreeAndStart() {
        // Marks the policy agreement as given, so start skips the dialog.
        new PreferenceHandler(app).insertAgreement(false);
        start();
    }

    private String button() {
        return ((Button) screen.findViewById(R.id.call_button)).getText().toString();
    }

    private Intent nextCall() {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(callScreen.getName(), next.getComponent().getClassName());
        return next;
    }

    private int callsStarted() {
        int calls = 0;
        // Drains every started intent and counts only those for the call screen, skipping others
        // such as the rating screen.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            calls += next.getComponent() != null && next.getComponent().getClassName().equals(callScreen.getName()) ? 1 : 0;
        }
        return calls;
    }

    @Test
    public void firstStartAsksForThePolicyAgreement() {
        // A fresh install has the agreement pending, so the first start shows the policy dialog.
        start();
        Dialog first = ShadowDialog.getLatestDialog();
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("You Cannot Make Calls Without Agreeing to Policy", ShadowToast.getTextOfLatestToast());
        // Declining warns and does not start the search.
        assertEquals("Start", button());

        start();
        Dialog second = ShadowDialog.getLatestDialog();
        // A start after declining asks again with a new dialog.
        assertNotSame(first, second);
        ((AlertDialog) second).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting starts the search straight away.
        assertEquals("Cancel", button());
        start();
        start();
        // Cancel and start again with no new dialog: the acceptance is remembered.
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startClaimsAWaitingUserAndJoinsTheirRoom() {
        // Seeds another user waiting in the queue with room their-room.
        FirebaseDatabase.getInstance().getReference(queue + "/other").setValue(new User("other", "their-room", "", true));
        agreeAndStart();
        User other = read(queue + "/other", User.class);
        // Claiming flips the other node to not waiting and records this uid in it.
        assertFalse(other.isWaiting());
        assertEquals(uid, other.getOtheruid());
        Intent call = nextCall();
        // The claimer joins the waiting user's room, named by that user's uid_temp.
        assertEquals("their-room", call.getStringExtra("org.appspot.apprtc.ROOMID"));

        // A call that ends with 112 (connected) leads to the rating screen and resets the button.
        shadowOf(screen).receiveResult(call, 112, null);
        assertEquals(RatingActivity.class.getName(), Screens.nextScreen(screen));
        assertEquals("Start", button());
    }

    @Test
    public void twoSearchersSeeingOneWaitingUserStartOneCall() {
        FirebaseDatabase.getInstance().getReference(queue + "/other").setValue(new User("other", "their-room", "", true));
        new PreferenceHandler(app).insertAgreement(false);
        Activity second = Robolectric.buildActivity(screenClass).setup().get();
        // Both clicks happen before idle, so both searches see the same waiting node.
        screen.findViewById(R.id.call_button).performClick();
        second.findViewById(R.id.call_button).performClick();
        idle();
        // Only one call may start; the searcher that lost the claim queues itself instead, as the
        // waiting node at this uid shows.
        assertEquals(1, callsStarted());
        assertTrue(read(queue + "/" + uid, User.class).isWaiting());
    }

    @Test
    public void aClosedScreenNoLongerAnswersClaims() {
        agreeAndStart();
        // The first screen is destroyed while still searching.
        controller.pause().stop().destroy();
        screen = Robolectric.buildActivity(screenClass).setup().get();
        start();
        // A claim written to this uid's node: only the live screen may answer it, so exactly one
        // call screen starts.
        FirebaseDatabase.getInstance().getReference(queue + "/" + uid).setValue(new User(uid, "room", "caller", false));
        idle();
        assertEquals(1, callsStarted());
    }

    @Test
    public void aQueuedUserIsClaimedAndJoinsTheirOwnRoom() {
        FirebaseDatabase.getInstance().getReference(queue + "/other").setValue(new User("other", "their-room", "", true));
        agreeAndStart();
        shadowOf(screen).receiveResult(nextCall(), -112, null);
        // The other node stays claimed, so this start finds nobody and queues this user.
        start();
        User queued = read(queue + "/" + uid, User.class);
        assertTrue(queued.isWaiting());
        // Simulates another user's claim: waiting false and otheruid set, same room.
        FirebaseDatabase.getInstance().getReference(queue + "/" + uid).setValue(new User(uid, queued.getUid_temp(), "caller", false));
        idle();
        Intent call = nextCall();
        // A claimed user joins its own uid_temp room and removes its node.
        assertEquals(queued.getUid_temp(), call.getStringExtra("org.appspot.apprtc.ROOMID"));
        assertNull(read(queue + "/" + uid, User.class));

        shadowOf(screen).receiveResult(call, -112, null);
        // A failed call (-112) opens no rating screen.
        assertNull(Screens.nextScreen(screen));
        assertEquals("Start", button());
    }

    @Test
    public void withNobodyComingTheSearchGivesUpAfterTenSeconds() {
        agreeAndStart();
        // Cancels right away; the timer of that search must not fire later.
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // This is 5 s after the restart and 10 s after the first search, and the user is still
        // waiting, so the cancelled search's timer did not end this one.
        assertTrue(read(queue + "/" + uid, User.class).isWaiting());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // 10 s after the restart the search gives up: toast, node removed, button reset.
        assertEquals("All users are busy, try again after a moment", ShadowToast.getTextOfLatestToast());
        assertNull(read(queue + "/" + uid, User.class));
        assertEquals("Start", button());
    }

    @Test
    public void cancelAndARingingPhoneLeaveTheQueue() {
        agreeAndStart();
        // The second press cancels.
        start();
        assertEquals("Start", button());
        assertNull(read(queue + "/" + uid, User.class));

        start();
        assertTrue(read(queue + "/" + uid, User.class).isWaiting());
        // A ringing phone ends the search just like Cancel.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        idle();
        assertEquals("Start", button());
        assertNull(read(queue + "/" + uid, User.class));
    }

    @Test
    public void offlineStartAsksForConnectivity() {
        // No active network, so start must only warn.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        agreeAndStart();
        assertEquals("Check Your Internet Connectivitiy", ShadowToast.getTextOfLatestToast());
        // Nothing at all is written under the queue path.
        assertNull(read(queue, Object.class));
    }

    @Test
    public void drawerOpensTheOtherScreens() {
        NavigationView drawer = screen.findViewById(R.id.nvView);
        // Each pair is a menu id and the screen it must open.
        Object[][] picks = {{R.id.intro_menu, IntroActivity.class}, {R.id.privacy_menu, AboutActivity.class}};
        for (Object[] pick : picks) {
            drawer.getMenu().performIdentifierAction((Integer) pick[0], 0);
            assertEquals(((Class<?>) pick[1]).getName(), Screens.nextScreen(screen));
        }
        // Each wait screen's drawer offers the other call kind.
        drawer.getMenu().performIdentifierAction(screenClass == VideoCallWaitActivity.class ? R.id.audio_call : R.id.video_call, 0);
        assertEquals(otherScreen.getName(), Screens.nextScreen(screen));
        drawer.getMenu().performIdentifierAction(R.id.share_menu, 0);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share chooser wraps a text intent whose text carries the store link.
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("https://play.google.com/store/apps/details?id=com.belbenor.voicechat"));
    }

    @Test
    public void serverNotificationOpensTheStorePage() {
        // Only the video wait screen is checked for server notifications.
        if (screenClass != VideoCallWaitActivity.class) {
            return;
        }
        // A server notification names a package whose store page is opened on launch.
        Intent notification = new Intent(app, screenClass).putExtra("SERVER_NOTIFICATION", true).putExtra("packagename", "com.example.game");
        Activity withStore = Robolectric.buildActivity(screenClass, notification).setup().get();
        // Without activity checks, the market: link is started as is.
        assertEquals(Uri.parse("market://details?id=com.example.game"), shadowOf(withStore).getNextStartedActivity().getData());

        // From here, a start that no activity resolves throws ActivityNotFoundException.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.game"));
        Intent permissions = new Intent("android.content.pm.action.REQUEST_PERMISSIONS").setPackage(app.getPackageManager().getPermissionControllerPackageName());
        // The permission request intent is made resolvable, so this screen gets through setup with
        // neither store page resolvable; the test only needs it not to throw.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(permissions, new ResolveInfo());
        Robolectric.buildActivity(screenClass, notification).setup();
        // With only the web page resolvable, the screen falls back from the market link to the
        // https store URL.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        Activity withoutStore = Robolectric.buildActivity(screenClass, notification).setup().get();
        assertEquals(web.getData(), shadowOf(withoutStore).getNextStartedActivity().getData());
    }
}
