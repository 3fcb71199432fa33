/*
 * Stand-in for com.google.firebase.database.Query (firebase-database, not served): a read of one
 * location of the in-memory tree held by FirebaseDatabase, optionally ordered by a child's value.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild;

    Query(FirebaseDatabase database, List<String> path, String orderByChild) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
    }

    /** Called on the main thread with the current value now, and again after each change, until removed. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(path, orderByChild, listener, true);
        return listener;
    }

    /** Called once, on the main thread, with the current value. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(path, orderByChild, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    public Task<DataSnapshot> get() {
        // Completes at once from the in-memory tree; the library's get() queries the server.
        return Tasks.forResult(database.snapshot(path, orderByChild));
    }

    /** Children in the order of the value of their child at childPath. */
    public Query orderByChild(String childPath) {
        // Silently replaces an earlier ordering, where the library throws.
        return new Query(database, path, childPath);
    }
}
