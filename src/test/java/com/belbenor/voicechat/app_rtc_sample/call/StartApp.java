package com.belbenor.voicechat.app_rtc_sample.call;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import roomserver.RoomServer;

/**
 * The README's start command (not part of the test run): starts the room server on this machine,
 * then the app under Robolectric at the manifest's launcher, lets 5 s pass and prints the screen
 * that opens. -Dsigned_up=true starts it as after a sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        RoomServer.start(RoomServer.DEFAULT_PORT);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("sign_up_pref", Context.MODE_PRIVATE).edit().putBoolean("signed_up", Boolean.getBoolean("signed_up")).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = open(launch);
        System.out.println("Started " + launcher.getClass().getSimpleName() + " (signed_up=" + Boolean.getBoolean("signed_up") + ")");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Activity next = open(shadowOf(launcher).getNextStartedActivity());
        System.out.println("After 5 s it opened " + next.getClass().getSimpleName() + (launcher.isFinishing() ? " and closed itself" : ""));
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
