package com.firebase.jobdispatcher;

/** Replacement (see FirebaseJobDispatcher). */
public final class Lifetime {

    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
