/*
 * Each run builds and shows one notification synchronously, then reports the job as done with no
 * retry.
 */
package com.belbenor.voicechat.pushNotificationFCM;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belbenor.voicechat.R;
import com.belbenor.voicechat.app_rtc_sample.call.SplashActivity;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Runs the recurring "NotificationJob": it posts a reminder that invites the user back to make a
 * call. Tapping the reminder opens the launch screen.
 */
public class NotificationJobService extends JobService {

    /**
     * Android O and later need this channel for the notification; creating it again on each run
     * keeps the same channel.
     */
    static final String CHANNEL_ID = "reminders";
    /**
     * A fixed id, so a new reminder replaces one still shown instead of adding a second.
     */
    static final int NOTIFICATION_ID = 1;

    @Override
    public boolean onStartJob(JobParameters job) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, SplashActivity.class);
        // Starts the launch screen in a fresh task, clearing any screens the app had open.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 with UPDATE_CURRENT reuses one pending intent across runs, updated each
        // time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build());
        // The work is already done, so the job is finished here without a reschedule, and false
        // says nothing keeps running.
        jobFinished(job, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // Nothing is in progress to stop or retry.
        return false;
    }
}
