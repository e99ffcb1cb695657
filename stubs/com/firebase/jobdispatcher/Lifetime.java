package com.firebase.jobdispatcher;

/** Replacement (see FirebaseJobDispatcher). */
public final class Lifetime {

    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
