/*
 * Stand-in for Firebase Realtime Database's Query (Firebase is not served here): reads one node
 * of the JSON tree, optionally keeping only the children whose named child equals a value, and
 * answers on the main thread.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final String equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        // A second orderByChild replaces the first here, while Firebase throws on a second orderBy
        // call.
        return new Query(database, path, key, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderBy, value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        final DataSnapshot snapshot;
        try {
            snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), filter(database.read(path)));
        } catch (RuntimeException e) {
            database.post(() -> listener.onCancelled(new DatabaseError(e.getMessage())));
            return;
        }
        database.post(() -> listener.onDataChange(snapshot));
    }

    private Object filter(Object node) {
        if (orderBy == null || equalTo == null || !(node instanceof Map)) return node;
        Map<String, Object> kept = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            if (e.getValue() instanceof Map
                    && equalTo.equals(String.valueOf(((Map<?, ?>) e.getValue()).get(orderBy)))) {
                kept.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return kept.isEmpty() ? null : kept;
    }
}
