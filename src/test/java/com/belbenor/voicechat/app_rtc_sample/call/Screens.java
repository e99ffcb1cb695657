/*
 * Helpers shared by the screen tests. They drain the paused Robolectric main looper, poll a
 * condition against a deadline, read one database value through a short-lived listener, wipe the
 * database and name the activity that a screen asked to start. read and clearDatabase depend on
 * idle() running the Firebase callbacks posted to the main thread, so they see only what has
 * arrived by the time the drain ends.
 */
package com.belbenor.voicechat.app_rtc_sample.call;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.function.BooleanSupplier;

/** What the screen tests share: running the main thread, reading the database, the next screen. */
final class Screens {

    private Screens() {
    }

    static void idle() {
        // Runs only the tasks that are due now. Anything posted with a delay waits until a test
        // advances the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds; network replies arrive meanwhile. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is in wall time, not looper time. Each pass drains the looper and sleeps 20
        // ms, so a condition that never holds fails after at most about 750 passes.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    static <T> T read(String path, Class<T> type) {
        // A one-element array lets the anonymous listener store into a variable it captures.
        Object[] value = new Object[1];
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(path);
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(type);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        reference.addValueEventListener(listener);
        idle();
        // The listener is removed after a single drain. The result is the value delivered by then,
        // or null if none arrived, because cast(null) returns null.
        reference.removeEventListener(listener);
        return type.cast(value[0]);
    }

    static void clearDatabase() {
        FirebaseDatabase.getInstance().getReference("").removeValue();
        // removeValue completes asynchronously, so the drain gives its completion a chance to run
        // before the next test writes.
        idle();
    }

    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Gives null when no start was recorded or when the intent names no component.
        // getNextStartedActivity also removes the start it returns, so a second call sees the next
        // one.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }
}
