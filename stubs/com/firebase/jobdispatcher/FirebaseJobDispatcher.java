package com.firebase.jobdispatcher;

/**
 * Replacement for firebase-jobdispatcher, which no registry serves: builds jobs and hands them to
 * the driver.
 */
public class FirebaseJobDispatcher {

    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    /** Schedules the job, or throws when the driver refuses it. */
    public void mustSchedule(Job job) {
        int result = driver.schedule(job);
        if (result != GooglePlayDriver.SCHEDULE_RESULT_SUCCESS) {
            throw new ScheduleFailedException("Failed to schedule job: " + result);
        }
    }

    public static class ScheduleFailedException extends RuntimeException {
        ScheduleFailedException(String message) {
            super(message);
        }
    }
}
