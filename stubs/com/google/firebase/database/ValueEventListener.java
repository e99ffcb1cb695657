package com.google.firebase.database;

/** Stand-in (see FirebaseDatabase). */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    /**
     * Never called by this in-memory database.
     */
    void onCancelled(DatabaseError error);
}
