/*
 * Drives IntroActivity's slides through the framework button ids and checks where they lead. When
 * opened with the FromEmail extra, both Skip and Done open video matchmaking, finish and store
 * intro_seen in app_pref. When opened without it, as from the drawer, both only finish.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import static com.belbenor.voicechat.app_rtc_sample.call.Screens.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    /**
     * The intro's skip, next and done controls carry these framework ids.
     */
    private static final int SKIP = android.R.id.button2, NEXT = android.R.id.button3, DONE = android.R.id.button1;

    private IntroActivity open(boolean fromEmail) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class);
        if (fromEmail) {
            intent.putExtra("FromEmail", true);
        }
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        // Runs the main-thread work that setup posted before the test reads the screen.
        idle();
        return intro;
    }

    private static String title(IntroActivity intro) {
        return ((TextView) intro.findViewById(android.R.id.title)).getText().toString();
    }

    private static boolean introSeen() {
        // The same file and key that PreferenceHandler.setIntro writes; false when never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_pref", Context.MODE_PRIVATE).getBoolean("intro_seen", false);
    }

    @Test
    public void fromSignUpTheSlidesEndInVideoMatchmaking() {
        IntroActivity intro = open(true);
        assertEquals("Welcome to Live Video Chat", title(intro));
        // Three Next clicks move from the first slide to the fourth, titled Call Screen.
        for (int i = 0; i < 3; i++) {
            intro.findViewById(NEXT).performClick();
            idle();
        }
        assertEquals("Call Screen", title(intro));
        intro.findViewById(DONE).performClick();
        assertEquals(VideoCallWaitActivity.class.getName(), Screens.nextScreen(intro));
        assertTrue(intro.isFinishing() && introSeen());
    }

    @Test
    public void fromSignUpSkipAlsoOpensVideoMatchmaking() {
        IntroActivity intro = open(true);
        intro.findViewById(SKIP).performClick();
        assertEquals(VideoCallWaitActivity.class.getName(), Screens.nextScreen(intro));
        assertTrue(intro.isFinishing() && introSeen());
    }

    @Test
    public void fromTheDrawerSkipAndDoneOnlyClose() {
        // Two screens without the extra: one closed by Skip, one by Done after the last slide.
        IntroActivity skipped = open(false);
        skipped.findViewById(SKIP).performClick();
        IntroActivity done = open(false);
        for (int i = 0; i < 3; i++) {
            done.findViewById(NEXT).performClick();
        }
        done.findViewById(DONE).performClick();
        for (IntroActivity intro : new IntroActivity[]{skipped, done}) {
            assertNull(Screens.nextScreen(intro));
            assertTrue(intro.isFinishing());
        }
    }
}
