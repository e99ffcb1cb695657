package com.belbenor.voicechat.app_rtc_sample.call;

import static com.belbenor.voicechat.app_rtc_sample.call.Screens.idle;
import static com.belbenor.voicechat.app_rtc_sample.call.Screens.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;

import com.belbenor.voicechat.R;
import com.belbenor.voicechat.models.Credential;
import com.belbenor.voicechat.pushNotificationFCM.NotificationJobService;
import com.belbenor.voicechat.utils.PreferenceHandler;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private EmailActivity screen;

    @Before
    public void open() {
        // The wipe happens before the activity is built, so data left by an earlier test cannot
        // make a read pass.
        Screens.clearDatabase();
        screen = Robolectric.buildActivity(EmailActivity.class).setup().get();
    }

    private void signUp(String email, String name, int genderButton) {
        ((EditText) screen.findViewById(R.id.email_field)).setText(email);
        ((EditText) screen.findViewById(R.id.name_field)).setText(name);
        // 0 means no gender is chosen, which is how the third invalid case leaves the choice out.
        if (genderButton != 0) {
            screen.findViewById(genderButton).performClick();
        }
        screen.findViewById(R.id.sign_in_button).performClick();
        // Drains the main looper so the work posted by the click runs before the asserts.
        idle();
    }

    @Test
    public void validSignUpIsStoredAndOpensIntroTenSecondsLater() {
        signUp("ann@example.com", "Ann", R.id.female_radio);
        // The key is the uid that PreferenceHandler holds after sign-up, so it is read only after
        // signUp has run.
        String node = "waitingusers/credentials/" + new PreferenceHandler(app).getUID();
        Credential stored = read(node, Credential.class);
        assertEquals("ann@example.com", stored.email);
        assertEquals("Ann", stored.name);
        assertEquals("female", stored.gender);
        // A further change to the stored node fires any value listener on it again. The later
        // check that IntroActivity opens only once therefore also covers a repeated callback.
        FirebaseDatabase.getInstance().getReference(node + "/name").setValue("Annie");

        // Nine seconds of looper time must open nothing yet. One more second reaches the
        // ten-second mark, because the two idleFor calls add up on the looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertNull(Screens.nextScreen(screen));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("FromEmail", false));
        // The intro start was already taken off the queue above, so any further start here means
        // it was launched twice.
        assertNull("IntroActivity opens once", Screens.nextScreen(screen));
        SharedPreferences signUp = app.getSharedPreferences("sign_up_pref", Context.MODE_PRIVATE);
        // Both flags default to false when read, so a missing key fails the check.
        assertTrue(signUp.getBoolean("signed_up", false) && signUp.getBoolean("from_email", false));
    }

    @Test
    public void invalidCredentialsAreRejectedAndNotStored() {
        // Each row breaks one rule: a malformed email, an empty name, or no gender button (0).
        Object[][] cases = {{"not-an-email", "Ann", R.id.female_radio}, {"bob@example.com", "", R.id.male_radio}, {"bob@example.com", "Bob", 0}};
        for (Object[] credentials : cases) {
            // A fresh activity for each case stops text or a gender choice from an earlier case
            // carrying over.
            screen = Robolectric.buildActivity(EmailActivity.class).setup().get();
            // Clearing the recorded toasts makes the check read this case's toast rather than one
            // left from an earlier case.
            ShadowToast.reset();
            signUp((String) credentials[0], (String) credentials[1], (Integer) credentials[2]);
            assertEquals("Credentials Not Valid", ShadowToast.getTextOfLatestToast());
        }
        // The whole waitingusers branch must be absent, so no case stored anything, not even in
        // part.
        assertNull(read("waitingusers", Object.class));
    }

    @Test
    public void offlineSignUpAsksForConnection() {
        // With no active network info, the sign-up must stop at the connection check before any
        // write.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        signUp("ann@example.com", "Ann", R.id.female_radio);
        assertEquals("Check Your Connection", ShadowToast.getTextOfLatestToast());
        assertNull(read("waitingusers", Object.class));
    }

    @Test
    public void reminderJobIsScheduledAndItsNotificationOpensTheLaunchScreen() throws Exception {
        Job job = GooglePlayDriver.scheduled.get("NotificationJob");
        // The window is in seconds from scheduling: 16200 to 18000 is four and a half to five
        // hours.
        assertEquals(16200, job.getTrigger().getWindowStart());
        assertEquals(18000, job.getTrigger().getWindowEnd());
        assertEquals(NotificationJobService.class, job.getService());

        Robolectric.buildService(job.getService()).create().get().onStartJob(job);
        // get(0) takes the first notification the manager holds, so onStartJob must post it before
        // returning.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Under Robolectric, sending the PendingIntent records the activity start on the
        // application, which the next line reads.
        notification.contentIntent.send();
        assertEquals(SplashActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
