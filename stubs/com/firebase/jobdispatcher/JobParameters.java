package com.firebase.jobdispatcher;

/** Replacement (see FirebaseJobDispatcher): what a running job is told of itself. */
public interface JobParameters {

    String getTag();
}
