package com.firebase.jobdispatcher;

/** Replacement (see FirebaseJobDispatcher). */
public final class Trigger {

    /**
     * NOW is a window from 0 to 0 here, while the library makes it a separate immediate trigger.
     */
    public static final JobTrigger NOW = new JobTrigger(0, 0);

    private Trigger() {
    }

    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0 || windowEnd < windowStart) {
            throw new IllegalArgumentException("Bad execution window: " + windowStart + " to " + windowEnd);
        }
        return new JobTrigger(windowStart, windowEnd);
    }
}
