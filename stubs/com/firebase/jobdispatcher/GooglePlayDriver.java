package com.firebase.jobdispatcher;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plain stand-in for the Google Play services scheduler behind GooglePlayDriver: it keeps the
 * scheduled jobs by tag (a job with the same tag replaces the earlier one when it asks to) and
 * runs nothing by itself.
 */
public class GooglePlayDriver {

    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_BAD_SERVICE = 4;

    /** The jobs that Play services would hold, by tag. */
    public static final Map<String, Job> scheduled = new LinkedHashMap<>();

    public GooglePlayDriver(Context context) {
    }

    public int schedule(Job job) {
        if (job.getService() == null || job.getTag() == null) {
            return SCHEDULE_RESULT_BAD_SERVICE;
        }
        synchronized (scheduled) {
            if (job.shouldReplaceCurrent() || !scheduled.containsKey(job.getTag())) {
                scheduled.put(job.getTag(), job);
            }
        }
        return SCHEDULE_RESULT_SUCCESS;
    }
}
