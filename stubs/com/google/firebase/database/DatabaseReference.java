package com.google.firebase.database;

import java.util.Arrays;

/** Stand-in (see FirebaseDatabase): a path in the in-memory tree. */
public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String[] path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = Arrays.stream(path.split("/")).filter(key -> !key.isEmpty()).toArray(String[]::new);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, String.join("/", path) + "/" + pathString);
    }

    public void setValue(Object value) {
        database.write(path, Values.toTree(value));
    }

    public void removeValue() {
        database.write(path, null);
    }

    public void runTransaction(Transaction.Handler handler) {
        database.transact(path, handler);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    /**
     * Gives only the path, such as /rooms/a; the Firebase class gives the full URL of the location
     * instead.
     */
    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
