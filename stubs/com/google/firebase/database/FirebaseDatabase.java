package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Stand-in for the Firebase Realtime Database, which no registry serves: one in-memory tree for
 * the process. Objects are stored by field name, children are kept in key order, and a listener
 * gets the value at its path when added and after every change there, on the main thread after
 * the call that caused it returns.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Object[]> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    synchronized Object read(String[] path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof TreeMap)) {
                return null;
            }
            node = ((TreeMap<?, ?>) node).get(key);
        }
        return Values.copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void write(String[] path, Object value) {
        List<Object[]> watching = new ArrayList<>();
        for (Object[] entry : listeners) {
            String[] at = (String[]) entry[0];
            if (isPrefix(at, path) || isPrefix(path, at)) {
                watching.add(new Object[]{at, entry[1], read(at)});
            }
        }
        TreeMap<String, Object> node = root;
        for (int i = 0; i < path.length - 1; i++) {
            Object next = node.get(path[i]);
            if (!(next instanceof TreeMap)) {
                if (value == null) {
                    return;
                }
                next = new TreeMap<String, Object>();
                node.put(path[i], next);
            }
            node = (TreeMap<String, Object>) next;
        }
        if (path.length == 0) {
            root.clear();
            if (value instanceof TreeMap) {
                root.putAll((TreeMap<String, Object>) value);
            }
        } else if (value == null) {
            node.remove(path[path.length - 1]);
        } else {
            node.put(path[path.length - 1], value);
        }
        prune(root);
        for (Object[] entry : watching) {
            Object now = read((String[]) entry[0]);
            if (!Objects.equals(now, entry[2])) {
                post((String[]) entry[0], (ValueEventListener) entry[1], now);
            }
        }
    }

    /** Runs the handler on the current value and writes its result in one step; onComplete follows on the main thread. */
    synchronized void transact(String[] path, Transaction.Handler handler) {
        // doTransaction runs exactly once, on the caller's thread and under this object's lock, so
        // no other write can come between the read and the write; Firebase may run the handler
        // more than once, retrying when the data changed underneath it.
        MutableData data = new MutableData(read(path));
        boolean committed = handler.doTransaction(data).isSuccess();
        if (committed) {
            write(path, data.value);
        }
        DataSnapshot now = snapshot(path, read(path));
        new Handler(Looper.getMainLooper()).post(() -> handler.onComplete(null, committed, now));
    }

    synchronized void addListener(String[] path, ValueEventListener listener) {
        listeners.add(new Object[]{path, listener});
        post(path, listener, read(path));
    }

    synchronized void removeListener(String[] path, ValueEventListener listener) {
        listeners.removeIf(entry -> entry[1] == listener && String.join("/", (String[]) entry[0]).equals(String.join("/", path)));
    }

    private void post(String[] path, ValueEventListener listener, Object value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean registered;
            synchronized (this) {
                registered = listeners.stream().anyMatch(entry -> entry[1] == listener && entry[0] == path);
            }
            if (registered) {
                listener.onDataChange(snapshot(path, value));
            }
        });
    }

    private static DataSnapshot snapshot(String[] path, Object value) {
        return new DataSnapshot(path.length == 0 ? null : path[path.length - 1], value);
    }

    private static boolean isPrefix(String[] prefix, String[] path) {
        if (prefix.length > path.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (!prefix[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    /** Empty objects do not exist in the database. */
    private static boolean prune(Object node) {
        if (node instanceof TreeMap) {
            ((TreeMap<?, ?>) node).values().removeIf(FirebaseDatabase::prune);
            return ((TreeMap<?, ?>) node).isEmpty();
        }
        return false;
    }
}
