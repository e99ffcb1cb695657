/*
 * Checks the launch screen's routing: after 5 s of main-looper time it opens sign-up on a fresh
 * install, and video matchmaking once the sign-up flag is set. It also checks that each listed
 * screen gets through setup with a content view.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void freshInstallOpensSignUp() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs delayed main-thread work due within 5 s, which the splash needs to move on.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(EmailActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyScreenOpens() {
        for (Class<? extends Activity> screen : new Class[]{SplashActivity.class, EmailActivity.class, IntroActivity.class, VideoCallWaitActivity.class, AudioCallWaitActivity.class, RatingActivity.class, AboutActivity.class}) {
            // setup runs create, start and resume; a null content view fails with the screen's
            // name.
            assertNotNull(screen.getSimpleName(), Robolectric.buildActivity(screen).setup().get().findViewById(android.R.id.content));
        }
    }

    @Test
    public void signedUpOpensVideoMatchmaking() {
        // commit writes the flag synchronously, before the splash reads it in setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("sign_up_pref", Context.MODE_PRIVATE).edit().putBoolean("signed_up", true).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(VideoCallWaitActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
