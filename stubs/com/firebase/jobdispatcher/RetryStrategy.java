package com.firebase.jobdispatcher;

/** Replacement (see FirebaseJobDispatcher): how a failed job is retried. */
public final class RetryStrategy {

    public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy();

    private RetryStrategy() {
    }
}
