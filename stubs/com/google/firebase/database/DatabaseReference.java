/*
 * Stand-in for com.google.firebase.database.DatabaseReference (firebase-database, not served): a
 * location of the in-memory tree held by FirebaseDatabase; writes change the tree at once.
 */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null);
    }

    public DatabaseReference child(String path) {
        return new DatabaseReference(database, FirebaseDatabase.append(this.path, path));
    }

    /** A child under a new unique key; keys made later sort after keys made earlier. Nothing is written. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    /** The last part of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** String, Boolean, whole number (read back as Long), double, Map, or null to delete. */
    public Task<Void> setValue(Object value) {
        database.write(Collections.singletonList(path), Collections.singletonList(value));
        // The task is already complete on return, unlike firebase-database, where it completes
        // once the server has accepted the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Sets each value at its relative path (which may hold "/") as one change; other children stay. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            paths.add(FirebaseDatabase.append(path, entry.getKey()));
            values.add(entry.getValue());
        }
        database.write(paths, values);
        return Tasks.forResult(null);
    }
}
