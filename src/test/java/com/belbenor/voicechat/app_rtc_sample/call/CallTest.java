/*
 * Runs each call scenario twice, once per call screen, against a local room server started before
 * every test, waiting on real network replies with Screens.waitUntil.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import static com.belbenor.voicechat.app_rtc_sample.call.Screens.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.belbenor.voicechat.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.SurfaceViewRenderer;

import java.util.Arrays;
import java.util.Collection;
import java.util.UUID;

import roomserver.RoomServer;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class CallTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{{VideoCallActivity.class}, {AudioCallActivity.class}});
    }

    private final Class<? extends CallActivity> screenClass;

    public CallTest(Class<? extends CallActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void startRoomServer() throws Exception {
        RoomServer.start(RoomServer.DEFAULT_PORT);
    }

    private CallActivity open(String room) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screenClass);
        if (room != null) {
            intent.putExtra("org.appspot.apprtc.ROOMID", room);
        }
        // setup drives the screen through create, start and resume, so by its return onCreate has
        // either started the join or ended the screen.
        return Robolectric.buildActivity(screenClass, intent).setup().get();
    }

    private static String status(CallActivity screen) {
        return ((TextView) screen.findViewById(R.id.call_status)).getText().toString();
    }

    private static int result(CallActivity screen) {
        return shadowOf(screen).getResultCode();
    }

    @Test
    public void twoScreensInOneRoomConnectAndHangUpEndsBoth() throws Exception {
        String room = UUID.randomUUID().toString();
        CallActivity first = open(room);
        // The first side must be waiting before the second opens, so the second joins as initiator
        // and makes the offer.
        waitUntil(() -> status(first).startsWith("Waiting"));
        CallActivity second = open(room);
        waitUntil(() -> status(first).equals("Connected") && status(second).equals("Connected"));
        // The third screen must end by itself without ever connecting, hence -112.
        CallActivity third = open(room);
        waitUntil(third::isFinishing);
        assertEquals("a room holds two", -112, result(third));

        // The mic starts on, so the first toggle turns it off and the second turns it back on.
        assertFalse(second.onToggleMic());
        assertEquals("Mic off", ((Button) second.findViewById(R.id.button_call_toggle_mic)).getText().toString());
        assertTrue(second.onToggleMic());
        if (second instanceof VideoCallActivity) {
            VideoCallActivity video = (VideoCallActivity) second;
            // By now offer and answer have run, so the remote view must hold the other side's
            // video track.
            assertTrue(((SurfaceViewRenderer) video.findViewById(R.id.remote_video_view)).getTrack() != null);
            video.findViewById(R.id.button_call_switch_camera).performClick();
            // One switch must leave the capturer not front-facing.
            assertFalse(video.capturer.isFrontFacing());
        }

        first.findViewById(R.id.button_call_disconnect).performClick();
        // Hanging up finishes at once. The second screen ends only when the bye reaches it through
        // polling, and both had connected, so both give 112.
        assertTrue(first.isFinishing());
        assertEquals(112, result(first));
        waitUntil(second::isFinishing);
        assertEquals(112, result(second));
    }

    @Test
    public void withoutARoomTheScreenEndsAtOnce() {
        CallActivity screen = open(null);
        assertTrue(screen.isFinishing());
        // No room id: the screen finishes during setup with -112.
        assertEquals(-112, result(screen));
    }

    @Test
    public void hangingUpBeforeThePeerComesIsAFailedCall() throws Exception {
        CallActivity screen = open(UUID.randomUUID().toString());
        waitUntil(() -> status(screen).startsWith("Waiting"));
        screen.onCallHangUp();
        assertTrue(screen.isFinishing());
        // Waiting but never connected, so hanging up gives -112.
        assertEquals(-112, result(screen));
    }
}
